/*
 * A phone-book entry matched to an account; the nickname may be null.
 */
package ru.minetix.app.contacts

data class MinetixContact(
    val name: String,
    val e164: String,
    val accountId: String,
    val nickname: String?,
)
