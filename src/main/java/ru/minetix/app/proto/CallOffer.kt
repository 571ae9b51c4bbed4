package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Предложение звонка: SDP и признак звонка только со звуком.
 */
@Serializable
class CallOffer(
    @ProtoNumber(1) val sdp: String? = null,
    @ProtoNumber(2) val audioOnly: Boolean = false,
)
