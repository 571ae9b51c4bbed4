/*
 * Puts the current access token on every request of the authorized client. A request that already
 * carries an Authorization header (the WebSocket upgrade, a retry built by TokenAuthenticator) is
 * left as it is.
 */
package ru.minetix.app.net

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val store: TokenProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = store.current()?.accessToken
        if (token == null || request.header("Authorization") != null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
