/*
 * Binds one session to the view model as a plain callback.
 */
package ru.minetix.app.ui.settings

import ru.minetix.app.net.SessionInfo

/**
 * Click action of a sessions row: revokes the bound session.
 */
internal class SettingsRevokeAction(
    private val vm: SettingsViewModel,
    private val session: SessionInfo,
) : () -> Unit {
    override fun invoke() {
        // Each invocation asks again to revoke the same session.
        vm.revoke(session)
    }
}
