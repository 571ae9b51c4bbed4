/*
 * Encodes Content as protobuf, first measuring it without padding and then choosing a padding
 * length so the final bytes fill a multiple of 160; decode reads it back, padding included.
 */
package ru.minetix.app.proto

import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Content codec that pads encoded messages to a multiple of 160 bytes:
 * padding = bytes needed to reach the next 160-byte boundary minus 1 (field tag)
 * minus the size of the padding length varint (n in 1..3 such that the varint
 * size of the resulting padding length equals n).
 */
object ContentCodec {
    private val proto = ProtoBuf { encodeDefaults = false }

    fun encode(c: Content): ByteArray {
        // Rebuilt without padding, so padding already on the input is neither counted nor kept.
        val core = Content(data = c.data, receipt = c.receipt, typing = c.typing, call = c.call)
        val coreBytes = proto.encodeToByteArray(Content.serializer(), core)
        val l = coreBytes.size
        var pad: ByteArray? = null
        // With 100 core bytes: sized is 160, n=1 gives pl=58, and 100+1+1+58 = 160.
        var sized = (l / 160 + 1) * 160
        outer@ while (true) {
            for (n in 1..3) {
                val pl = sized - l - 1 - n
                if (pl >= 0 && varintSize(pl) == n) { pad = ByteArray(pl); break@outer }
            }
            // No n fits (e.g. l=159 makes every pl negative), so try the next boundary.
            sized += 160
        }
        return proto.encodeToByteArray(
            Content.serializer(),
            Content(data = c.data, receipt = c.receipt, typing = c.typing, call = c.call, padding = pad),
        )
    }

    fun decode(bytes: ByteArray): Content = proto.decodeFromByteArray(Content.serializer(), bytes)

    private fun varintSize(v: Int): Int = when {
        v < 0x80 -> 1
        v < 0x4000 -> 2
        else -> 3
    }
}
