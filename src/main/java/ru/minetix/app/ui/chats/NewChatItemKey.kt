/*
 * Wraps a per-contact key lambda so a lazy list can request keys by position in items.
 */
package ru.minetix.app.ui.chats

import ru.minetix.app.contacts.MinetixContact

// Maps a list index to the stable key of the contact at that position.
class NewChatItemKey(
  private val key: (MinetixContact) -> Any,
  private val items: List<MinetixContact>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
