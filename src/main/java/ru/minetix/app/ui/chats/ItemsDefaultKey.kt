/*
 * Key function that ignores its item and always returns null.
 */
package ru.minetix.app.ui.chats

object ItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
