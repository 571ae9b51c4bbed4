/*
 * Gives every item the same null content type, whatever value is passed in.
 */
package ru.minetix.app.ui.settings

private object SettingsItemsContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
