package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Контейнер сигнального сообщения звонка.
 * Тип сигнала — какое из полей 2..6 заполнено.
 */
@Serializable
class CallMessage(
    @ProtoNumber(1) val callId: Long = 0L,
    @ProtoNumber(2) val offer: CallOffer? = null,
    @ProtoNumber(3) val answer: CallAnswer? = null,
    @ProtoNumber(4) val ice: CallIce? = null,
    @ProtoNumber(5) val hangup: CallHangup? = null,
    @ProtoNumber(6) val busy: CallBusy? = null,
)
