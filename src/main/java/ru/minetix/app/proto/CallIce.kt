/*
 * Protobuf message carrying a repeated string field 1, empty by default.
 */
package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
public class CallIce(
    @ProtoNumber(1) public val candidates: List<String> = emptyList(),
)
