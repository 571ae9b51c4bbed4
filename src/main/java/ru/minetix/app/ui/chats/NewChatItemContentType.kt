/*
 * Wraps a per-contact content-type lambda as an index-based function; index must lie within items.
 */
package ru.minetix.app.ui.chats

import ru.minetix.app.contacts.MinetixContact

// Maps a list index to the content type of the contact at that position.
class NewChatItemContentType(
  private val contentType: (MinetixContact) -> Any,
  private val items: List<MinetixContact>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = contentType(items[index])
}
