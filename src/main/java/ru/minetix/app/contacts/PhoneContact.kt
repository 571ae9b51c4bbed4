/*
 * One phone-book row: display name, or the number when blank, plus normalized number.
 */
package ru.minetix.app.contacts

data class PhoneContact(val name: String, val e164: String)
