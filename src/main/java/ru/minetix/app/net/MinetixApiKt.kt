/*
 * Holds the shared Json setup and the media types used for OkHttp request bodies.
 */
@file:JvmName("MinetixApiKt")

package ru.minetix.app.net

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

val apiJson = Json {
    // Response keys with no matching property are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

internal val JSON = "application/json; charset=utf-8".toMediaType()

internal val OCTET = "application/octet-stream".toMediaType()
