/*
 * Holds one account's freshly generated key material; in LibsignalKeyFactory's output, each public
 * prekey list lines up with its private record list, entry for entry, by shared id.
 */
package ru.minetix.app.crypto

class GeneratedKeys(
    val identityKeyPair: ByteArray,
    val identityPublic: ByteArray,
    val registrationId: Int,
    val signedPreKey: PublicPreKey,
    val signedPreKeyRecord: PrivateRecord,
    val kyberLastResort: PublicPreKey,
    val kyberLastResortRecord: PrivateRecord,
    val preKeys: List<PublicPreKey>,
    val preKeyRecords: List<PrivateRecord>,
    val kyberPreKeys: List<PublicPreKey>,
    val kyberPreKeyRecords: List<PrivateRecord>,
    val profileKey: ByteArray,
)
