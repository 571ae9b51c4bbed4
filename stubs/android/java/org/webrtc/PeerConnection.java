/*
 * Stand-in for org.webrtc.PeerConnection (Android WebRTC), whose native engine does not run on a
 * JVM. It does in Java what the calls code relies on: it writes SDP offers and answers with one
 * media section per track (an answer follows the offer's sections), applies the peer's description
 * (signaling states as in WebRTC, onTrack for each track it announces), gathers a host candidate on
 * a loopback UDP socket once the local description is set, and runs ICE connectivity checks
 * against the peer's candidates: a check names both ICE usernames and carries an HMAC-SHA1 tag keyed
 * with the peer's ICE password, as in STUN. A side is CONNECTED once one of its checks is answered,
 * FAILED when none is within 30 s. No media is carried. Callbacks run on one thread per connection.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum TcpCandidatePolicy { ENABLED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onTrack(RtpTransceiver transceiver);
    }

    /** A STUN/TURN server. Only host candidates are gathered here, so it is kept, not contacted. */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    /** Local tracks in the order added, each with its stream id. */
    private final Map<MediaStreamTrack, String> tracks = new LinkedHashMap<>();
    private final String ufrag = token(6);
    private final String pwd = token(18);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private SessionDescription remote;
    private String remoteUfrag;
    private String remotePwd;
    private final List<InetSocketAddress> remoteCandidates = new ArrayList<>();
    private DatagramSocket socket;
    private long checkingSince;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Returns nothing, unlike WebRTC's addTrack, which returns the track's RtpSender; of the
     * stream ids only the first is kept.
     */
    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
        post(observer::onRenegotiationNeeded);
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        for (MediaStreamTrack t : tracks.keySet()) kinds.add(t.kind());
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, describe(kinds));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> sdpObserver.onCreateFailure("CreateAnswer called without a remote offer"));
            return;
        }
        List<String> kinds = new ArrayList<>();
        for (String[] m : media(remote.description)) kinds.add(m[0]);
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, describe(kinds));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = next(sdp.type, SignalingState.HAVE_LOCAL_OFFER);
        if (next == null || !ufrag.equals(attribute(sdp.description, "ice-ufrag"))) {
            post(() -> sdpObserver.onSetFailure("SetLocalDescription: cannot apply " + sdp.type + " in state " + signalingState));
            return;
        }
        setSignaling(next);
        post(sdpObserver::onSetSuccess);
        if (socket == null) gather();
        startChecks();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = next(sdp.type, SignalingState.HAVE_REMOTE_OFFER);
        String u = attribute(sdp.description, "ice-ufrag");
        String p = attribute(sdp.description, "ice-pwd");
        if (next == null || u == null || p == null) {
            post(() -> sdpObserver.onSetFailure("SetRemoteDescription: cannot apply " + sdp.type + " in state " + signalingState));
            return;
        }
        remote = sdp;
        remoteUfrag = u;
        remotePwd = p;
        // Each call makes a fresh track for every section with an msid, so applying a later
        // description repeats onTrack with new track objects; WebRTC fires onTrack only when a
        // receiver starts receiving a new remote track.
        for (String[] m : media(sdp.description)) {
            if (m[1] == null) continue;
            MediaStreamTrack track = m[0].equals("video") ? new VideoTrack(m[1]) : new AudioTrack(m[1]);
            RtpTransceiver transceiver = new RtpTransceiver(new RtpReceiver(track));
            post(() -> observer.onTrack(transceiver));
        }
        setSignaling(next);
        post(sdpObserver::onSetSuccess);
        startChecks();
    }

    /** Takes a peer's candidate; false before the remote description is set or for a bad line. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || disposed) return false;
        String[] f = candidate.sdp.split(" ");
        if (f.length < 8 || !f[0].startsWith("candidate:") || !f[6].equals("typ")) return false;
        try {
            remoteCandidates.add(new InetSocketAddress(InetAddress.getByName(f[4]), Integer.parseInt(f[5])));
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        startChecks();
        return true;
    }

    public synchronized void dispose() {
        if (disposed) return;
        disposed = true;
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        if (socket != null) socket.close();
        thread.shutdownNow();
    }

    // --- SDP ------------------------------------------------------------------------------------

    /** A description with one section per kind; each takes the first unused local track of its kind. */
    private String describe(List<String> kinds) {
        // Unlike WebRTC's descriptions, these carry no a=fingerprint or a=setup lines, no SSRCs
        // and no a=rtcp-mux, so DTLS is never negotiated and a real WebRTC peer would refuse them.
        StringBuilder s = new StringBuilder("v=0\r\no=- ").append(sessionId)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int i = 0; i < kinds.size(); i++) s.append(' ').append(i);
        s.append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
        List<MediaStreamTrack> unused = new ArrayList<>(tracks.keySet());
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            boolean audio = kind.equals("audio");
            s.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\n");
            MediaStreamTrack track = null;
            for (MediaStreamTrack t : unused) if (t.kind().equals(kind)) { track = t; break; }
            if (track != null) {
                unused.remove(track);
                s.append("a=msid:").append(tracks.get(track)).append(' ').append(track.id()).append("\r\na=sendrecv\r\n");
            } else {
                s.append("a=recvonly\r\n");
            }
            s.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return s.toString();
    }

    /** The media sections of a description: kind, and the id of the track it sends, or null. */
    private static List<String[]> media(String sdp) {
        List<String[]> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new String[] {line.substring(2).split(" ")[0], null});
            else if (line.startsWith("a=msid:") && !sections.isEmpty()) {
                String[] ids = line.substring(7).split(" ");
                sections.get(sections.size() - 1)[1] = ids[ids.length - 1];
            }
        }
        return sections;
    }

    private static String attribute(String sdp, String name) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=" + name + ":")) return line.substring(name.length() + 3).trim();
        }
        return null;
    }

    /** The signaling state after applying a description, or null where WebRTC refuses it. */
    private SignalingState next(SessionDescription.Type type, SignalingState offered) {
        if (disposed) return null;
        if (type == SessionDescription.Type.OFFER) return signalingState == SignalingState.STABLE ? offered : null;
        SignalingState awaiting = offered == SignalingState.HAVE_LOCAL_OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return signalingState == awaiting ? SignalingState.STABLE : null;
    }

    // --- ICE ------------------------------------------------------------------------------------

    private void gather() {
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            setIce(IceConnectionState.FAILED);
            return;
        }
        DatagramSocket s = socket;
        Thread receiver = new Thread(() -> receive(s), "webrtc-ice");
        receiver.setDaemon(true);
        receiver.start();
        IceCandidate candidate = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 "
                + s.getLocalAddress().getHostAddress() + " " + s.getLocalPort() + " typ host generation 0");
        post(() -> observer.onIceCandidate(candidate));
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /** Checks begin once there are a local socket, the peer's credentials and a peer candidate. */
    private void startChecks() {
        if (iceState != IceConnectionState.NEW || socket == null || remotePwd == null || remoteCandidates.isEmpty()) return;
        setIce(IceConnectionState.CHECKING);
        checkingSince = System.currentTimeMillis();
        post(this::sendChecks);
    }

    private synchronized void sendChecks() {
        if (disposed || iceState != IceConnectionState.CHECKING) return;
        if (System.currentTimeMillis() - checkingSince > 30_000) {
            setIce(IceConnectionState.FAILED);
            return;
        }
        // Each check is a text datagram "REQ user tag" with a Base64 HMAC, not a binary STUN
        // Binding request, so only another instance of this class answers it; checks stop at
        // CONNECTED, whereas WebRTC keeps sending consent checks and can drop to DISCONNECTED.
        String user = remoteUfrag + ":" + ufrag;
        byte[] request = ("REQ " + user + " " + tag(remotePwd, "REQ " + user)).getBytes(StandardCharsets.UTF_8);
        for (InetSocketAddress to : remoteCandidates) send(request, to);
        thread.schedule(this::sendChecks, 100, TimeUnit.MILLISECONDS);
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[1500];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] m = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
            if (m.length == 3) onPacket(m[0], m[1], m[2], packet.getSocketAddress());
        }
    }

    /** A check for us is answered (also before our own checks begin); an answer to ours connects. */
    private synchronized void onPacket(String kind, String user, String tag, SocketAddress from) {
        if (disposed) return;
        if (kind.equals("REQ") && user.startsWith(ufrag + ":") && tag.equals(tag(pwd, "REQ " + user))) {
            send(("RES " + user + " " + tag(pwd, "RES " + user)).getBytes(StandardCharsets.UTF_8), from);
        } else if (kind.equals("RES") && iceState == IceConnectionState.CHECKING
                && user.equals(remoteUfrag + ":" + ufrag) && tag.equals(tag(remotePwd, "RES " + user))) {
            // The connection goes no further than CONNECTED: it never reports COMPLETED or
            // DISCONNECTED, never calls onIceConnectionReceivingChange, and takes no controlling
            // or controlled ICE role as WebRTC does.
            setIce(IceConnectionState.CONNECTED);
        }
    }

    private void send(byte[] data, SocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
            // lost like any UDP packet; checks are repeated
        }
    }

    private static String tag(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // --- callbacks ------------------------------------------------------------------------------

    private void setSignaling(SignalingState state) {
        signalingState = state;
        post(() -> observer.onSignalingChange(state));
    }

    private void setIce(IceConnectionState state) {
        iceState = state;
        post(() -> observer.onIceConnectionChange(state));
    }

    private void post(Runnable callback) {
        if (!disposed) thread.execute(callback);
    }
}
