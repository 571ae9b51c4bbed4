/*
 * Answers a 401 of the authorized client: refreshes the token pair once through refresh (the
 * blocking MinetixApi.refreshBlocking) and repeats the request with the new access token. When the
 * server refuses the refresh token, the session is over and the TokenProvider is told so.
 */
package ru.minetix.app.net

import java.io.IOException
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(
    private val store: TokenProvider,
    private val refresh: (refreshToken: String) -> Tokens,
) : Authenticator {
    private val lock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // A request already repeated with a fresh token is not repeated again.
        if (response.priorResponse != null) return null
        val used = response.request.header("Authorization")?.removePrefix("Bearer ")
        val tokens = synchronized(lock) {
            val current = store.current() ?: return null
            // Another thread refreshed while this request was under way: retry with its token.
            if (current.accessToken != used) current
            else try {
                refresh(current.refreshToken).also { store.update(it) }
            } catch (e: ApiException) {
                if (e.status == 400 || e.status == 401 || e.status == 403) store.sessionEnded()
                return null
            } catch (e: IOException) {
                return null
            }
        }
        return response.request.newBuilder().header("Authorization", "Bearer ${tokens.accessToken}").build()
    }
}
