/*
 * Holds only a log tag constant, private to this file.
 */
package ru.minetix.app.media

private const val TAG = "Attachments"
