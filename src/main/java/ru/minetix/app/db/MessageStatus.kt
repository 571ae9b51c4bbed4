/*
 * Int codes for message state: FAILED is negative, and RECEIVED is set apart at 10.
 */
package ru.minetix.app.db

object MessageStatus {
    const val SENDING = 0
    const val SENT = 1
    const val DELIVERED = 2
    const val READ = 3
    const val FAILED = -1
    const val RECEIVED = 10
}
