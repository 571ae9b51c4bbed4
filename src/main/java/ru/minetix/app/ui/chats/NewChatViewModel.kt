/*
 * Backs a new-chat screen with two ways to reach someone: address-book contacts found through
 * ContactsRepository, or a typed phone number or nickname resolved through MinetixApi. The query,
 * loading flag, result and error live in state, while hasContacts, syncing and syncError track the
 * address-book sync. Network work runs in viewModelScope, and opening a chat always calls
 * Messenger.openConversation before passing the account id to the caller's onOpen callback.
 */
package ru.minetix.app.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minetix.app.chat.Messenger
import ru.minetix.app.contacts.ContactsRepository
import ru.minetix.app.contacts.MinetixContact
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.NetworkException
import ru.minetix.app.net.Profile
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.secure.SecretStore

@HiltViewModel
class NewChatViewModel @Inject constructor(
    private val api: MinetixApi,
    private val messenger: Messenger,
    private val secrets: SecretStore,
    private val contacts: ContactsRepository,
) : ViewModel() {

    val state = MutableStateFlow(NewChatState())
    val found: StateFlow<List<MinetixContact>> = contacts.found
    val bookSize: StateFlow<Int> = contacts.bookSize
    /**
     * Reads the permission once, at creation; later changes come through onPermission or a
     * SecurityException during sync.
     */
    val hasContacts = MutableStateFlow(contacts.hasPermission())
    val syncing = MutableStateFlow(false)
    val syncError = MutableStateFlow<String?>(null)

    fun onPermission(granted: Boolean) {
        hasContacts.value = granted
        // A fresh grant forces a full sync instead of one the repository may skip.
        if (granted) refresh(force = true)
    }

    fun refresh(force: Boolean = false) {
        // Setting syncing before the coroutine starts rejects a second call made right away, and
        // finally clears it whichever way the sync ends.
        if (!contacts.hasPermission() || syncing.value) return
        syncing.value = true
        syncError.value = null
        viewModelScope.launch {
            try {
                contacts.sync(force)
            } catch (e: ApiException) {
                syncError.value = e.message
            } catch (e: NetworkException) {
                syncError.value = e.message
            } catch (e: SecurityException) {
                // Contacts permission was revoked while syncing.
                hasContacts.value = false
            } finally {
                syncing.value = false
            }
        }
    }

    /** Open a who-is-on-Minetix contact's chat. */
    fun openContact(c: MinetixContact, onOpen: (String) -> Unit) {
        viewModelScope.launch {
            // Unlike open, this passes the contact's address-book name along with the profile.
            messenger.openConversation(Profile(c.accountId, c.nickname), c.name)
            onOpen(c.accountId)
        }
    }

    /**
     * Editing the query clears the old result, so open cannot act on a profile found for earlier
     * text; a 45-character paste keeps its first 40.
     */
    fun onQuery(q: String) = state.update {
        it.copy(query = q.take(40), result = null, error = null)
    }

    /** Resolve the typed identifier: phone (E.164) or nickname. */
    fun search() {
        val s = state.value
        // A search that is still running makes further calls do nothing.
        if (s.loading) return
        val query = SearchQuery.parse(s.query)
        if (query is SearchQuery.Invalid) {
            state.update { it.copy(error = "Введите ник (латиница, от 5 символов) или номер телефона +7…") }
            return
        }
        state.update { it.copy(loading = true, result = null, error = null) }
        viewModelScope.launch {
            try {
                val profile = when (query) {
                    is SearchQuery.Phone -> api.lookupPhone(query.e164)
                    is SearchQuery.Nick -> api.profileByNickname(query.nickname)
                    // Invalid already returned above, so this branch only keeps the when
                    // exhaustive.
                    SearchQuery.Invalid -> throw IllegalStateException()
                }
                // A lookup that finds the signed-in account shows a message instead of a result.
                if (profile.accountId == secrets.session.value?.accountId) {
                    state.update {
                        it.copy(loading = false, error = "Это вы. Переписка с собой появится вместе с привязкой второго устройства.")
                    }
                } else {
                    state.update { it.copy(loading = false, result = profile) }
                }
            } catch (e: ApiException) {
                // A 404 becomes a not-found hint; other statuses show the exception's own message.
                state.update {
                    it.copy(
                        loading = false,
                        error = if (e.status == 404) "Никого не нашли. Проверьте ник или номер — человек должен быть зарегистрирован в ШЁПОТ." else e.message,
                    )
                }
            } catch (e: NetworkException) {
                state.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    fun open(onOpen: (String) -> Unit) {
        // Does nothing until a search has stored a result.
        val result = state.value.result ?: return
        viewModelScope.launch {
            messenger.openConversation(result)
            onOpen(result.accountId)
        }
    }

}
