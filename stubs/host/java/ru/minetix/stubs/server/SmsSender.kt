/*
 * Stands in for the SMS gateway the messenger server sends its one-time codes through. Nothing
 * leaves the machine: each message is written to this sender's log, which is the server's standard
 * output (where a person trying the app reads the code) and the in-memory list `log` (where a test
 * reads it).
 */
package ru.minetix.stubs.server

import java.util.concurrent.CopyOnWriteArrayList

class SmsSender {
    val log: MutableList<String> = CopyOnWriteArrayList()

    fun send(e164: String, text: String) {
        val line = "SMS to $e164: $text"
        log += line
        println(line)
    }

    /** The last code sent to [e164], as a test reads it from the log. */
    fun lastCode(e164: String): String? =
        log.lastOrNull { it.startsWith("SMS to $e164:") }?.let { Regex("\\d{4,}").find(it.substringAfter(':'))?.value }
}
