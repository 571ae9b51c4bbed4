/*
 * Turns a list index into the content type of that item.
 */
package ru.minetix.app.ui.chats

class ItemsContentTypeLambda(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
