/*
 * Whether any of the app's screens is visible. MinetixApp sets it from the process lifecycle;
 * Messenger, CallManager, Notifier and PushService read it.
 */
package ru.minetix.app.push

/** Приложение на экране (между onStart и onStop процесса). */
object AppVisibility {
    @Volatile var foreground: Boolean = false
}
