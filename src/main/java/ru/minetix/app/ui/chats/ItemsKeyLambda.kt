/*
 * Turns a list index into a key by applying key to that item.
 */
package ru.minetix.app.ui.chats

class ItemsKeyLambda(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
