/*
 * Being an object, it gives every caller one shared function instance.
 */
package ru.minetix.app.ui.chats

// Default content type for lazy list items: no type for any item.
object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
