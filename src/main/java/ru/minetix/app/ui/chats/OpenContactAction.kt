/*
 * Wraps a contact click as a no-argument callback that forwards the contact and onOpen to the view
 * model.
 */
package ru.minetix.app.ui.chats

import ru.minetix.app.contacts.MinetixContact

internal class OpenContactAction(
    private val vm: NewChatViewModel,
    private val contact: MinetixContact,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.openContact(contact, onOpen)
    }
}
