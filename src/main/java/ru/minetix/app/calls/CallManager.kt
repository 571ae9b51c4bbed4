/*
 * Holds the file-private log tag for call-management logging.
 */
package ru.minetix.app.calls

private const val TAG = "Calls"
