package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Reaction message — attaches an emoji to an existing message.
 *
 *  - `remove = true` un-reacts.
 *  - Target is identified by `(targetMessageId, targetAuthorAci)`.
 */
@Serializable
class Reaction(
    @ProtoNumber(1) val emoji: String? = null,
    @ProtoNumber(2) val remove: Boolean = false,
    @ProtoNumber(3) val targetMessageId: ByteArray? = null,
    @ProtoNumber(4) val targetAuthorAci: ByteArray? = null,
)
