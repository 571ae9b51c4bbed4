/*
 * Foreground service for the length of a call: it keeps the process, the microphone and (on a video
 * call) the camera running under the ongoing-call notification, and re-posts that notification with
 * the talk time once the call connects. A voice call on the earpiece also holds the proximity wake
 * lock, which turns the screen off at the ear. CallManager drives it through the companion helpers.
 */
package ru.minetix.app.calls

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(Service::class)
class CallService : Hilt_CallService() {
    @Inject lateinit var calls: CallManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = CallNotifications.ongoing(this, calls.state.value, calls.screenIntent())
        if (intent?.action == ACTION_UPDATE) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(CallNotifications.ONGOING_ID, notification)
            return START_NOT_STICKY
        }
        // Камера — только у видеозвонка и с разрешением: тип CAMERA без него на API 34 бросает исключение.
        var serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (intent?.getBooleanExtra("video", false) == true &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This four-argument startForeground overload also takes the foreground service type.
            startForeground(CallNotifications.ONGOING_ID, notification, serviceType)
        } else {
            startForeground(CallNotifications.ONGOING_ID, notification)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        updateProximity(this, false)
        super.onDestroy()
    }

    companion object {
        private const val ACTION_UPDATE = "update"
        private var proximity: PowerManager.WakeLock? = null

        fun start(context: Context, video: Boolean) {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("video", video))
        }

        /** Перерисовать уведомление (после соединения — со временем разговора). */
        fun update(context: Context) {
            runCatching { context.startService(Intent(context, CallService::class.java).setAction(ACTION_UPDATE)) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }

        /** Called from the rtc thread and the UI thread alike, hence synchronized. */
        @Synchronized
        fun updateProximity(context: Context, on: Boolean) {
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (on && proximity == null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "minetix:call").apply { acquire() }
            } else if (!on) {
                proximity?.let { if (it.isHeld) it.release() }
                proximity = null
            }
        }
    }
}
