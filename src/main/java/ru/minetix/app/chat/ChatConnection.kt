/*
 * Declares a file-private string constant, visible only inside this file.
 */
package ru.minetix.app.chat

private const val TAG = "ChatConnection"
