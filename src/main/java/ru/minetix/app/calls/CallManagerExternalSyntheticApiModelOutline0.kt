/*
 * Static helpers that start a CallService in the foreground with an explicit service type and
 * build a MediaRecorder bound to a Context; the third does nothing.
 */
package ru.minetix.app.calls

import android.app.Notification
import android.content.Context
import android.media.MediaRecorder

object CallManagerExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(callService: CallService, id: Int, notification: Notification, serviceType: Int) {
        // This four-argument startForeground overload also takes the foreground service type.
        callService.startForeground(id, notification, serviceType)
    }

    @JvmStatic
    fun m(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    @JvmStatic
    fun m() {
    }
}
