/*
 * Protobuf message with one Boolean at field 15, false by default.
 */
package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
public class CallBusy(
    @ProtoNumber(15) public val flag: Boolean = false,
)
