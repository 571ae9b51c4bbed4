package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Указатель на вложение, хранящееся в CDN.
 */
@Serializable
class AttachmentPointer(
    @ProtoNumber(1) val cdnKey: String? = null,
    @ProtoNumber(2) val key: ByteArray? = null,
    @ProtoNumber(3) val digest: ByteArray? = null,
    @ProtoNumber(4) val size: Long = 0,
    @ProtoNumber(5) val contentType: String? = null,
    @ProtoNumber(6) val fileName: String? = null,
    @ProtoNumber(7) val kind: Int = 0,
    @ProtoNumber(8) val width: Int = 0,
    @ProtoNumber(9) val height: Int = 0,
    @ProtoNumber(10) val durationMs: Int = 0,
    @ProtoNumber(12) val waveform: ByteArray? = null,
    @ProtoNumber(13) val thumbnail: ByteArray? = null,
)
