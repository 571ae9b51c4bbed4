/*
 * Binds one blocked user to the view model as a plain callback.
 */
package ru.minetix.app.ui.settings

import ru.minetix.app.net.BlockedUser

/**
 * Click action of a blocked-users row: unblocks the bound user.
 */
internal class SettingsUnblockAction(
    private val vm: SettingsViewModel,
    private val user: BlockedUser,
) : () -> Unit {
    override fun invoke() {
        // Each invocation asks again to unblock the same user.
        vm.unblock(user)
    }
}
