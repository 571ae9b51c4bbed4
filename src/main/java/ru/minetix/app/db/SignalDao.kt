/*
 * Blocking Room DAO behind the signal-protocol stores: sessions, peer identities, one-time, signed
 * and Kyber prekeys, a log of used Kyber keys, and the local identity row. Unlike KeysDao, its
 * methods are not suspend functions. It works on the same prekeys, signed_prekeys, kyber_prekeys
 * and local_identity tables as KeysDao, so rows written there are read here. sessionDevices lists
 * every device of an account that has a session.
 */
package ru.minetix.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class SignalDao {
    // sessions
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putSession(e: SessionEntity)

    /**
     * Returns only the serialized record, or null when no session exists for the address.
     */
    @Query("SELECT record FROM sessions WHERE address = :address")
    abstract fun session(address: String): ByteArray?

    @Query("SELECT DISTINCT device FROM sessions WHERE account = :account")
    abstract fun sessionDevices(account: String): List<Int>

    @Query("DELETE FROM sessions WHERE address = :address")
    abstract fun deleteSession(address: String)

    /** Снести все сессии аккаунта. */
    @Query("DELETE FROM sessions WHERE account = :account")
    abstract fun deleteSessions(account: String)

    // identities
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putIdentity(e: IdentityEntity)

    /**
     * Returns null for an account with no stored identity.
     */
    @Query("SELECT * FROM identities WHERE account = :account")
    abstract fun identity(account: String): IdentityEntity?

    // one-time prekeys
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putPreKey(e: PreKeyEntity)

    @Query("SELECT record FROM prekeys WHERE id = :id")
    abstract fun preKey(id: Int): ByteArray?

    @Query("DELETE FROM prekeys WHERE id = :id")
    abstract fun removePreKey(id: Int)

    // signed prekeys
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putSignedPreKey(e: SignedPreKeyEntity)

    /**
     * Returns every stored record without its id, in no guaranteed order.
     */
    @Query("SELECT record FROM signed_prekeys")
    abstract fun signedPreKeys(): List<ByteArray>

    @Query("SELECT record FROM signed_prekeys WHERE id = :id")
    abstract fun signedPreKey(id: Int): ByteArray?

    @Query("DELETE FROM signed_prekeys WHERE id = :id")
    abstract fun removeSignedPreKey(id: Int)

    @Query("DELETE FROM identities")
    abstract fun clearIdentities()

    // kyber prekeys
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putKyberPreKey(e: KyberPreKeyEntity)

    @Query("SELECT record FROM kyber_prekeys")
    abstract fun kyberPreKeys(): List<ByteArray>

    /**
     * Returns the whole row, unlike the other prekey reads, so the caller also gets lastResort and
     * createdAt.
     */
    @Query("SELECT * FROM kyber_prekeys WHERE id = :id")
    abstract fun kyberPreKey(id: Int): KyberPreKeyEntity?

    @Query("DELETE FROM kyber_prekeys WHERE id = :id")
    abstract fun removeKyberPreKey(id: Int)

    /**
     * MAX over an empty table gives SQL NULL, hence the nullable result. For example, stored ids 5
     * and 9 give 9.
     */
    @Query("SELECT MAX(id) FROM kyber_prekeys")
    abstract fun maxKyberPreKeyId(): Int?

    @Query("SELECT MAX(id) FROM prekeys")
    abstract fun maxPreKeyId(): Int?

    // OT Kyber single-use lock
    /** Count of recorded uses for (keyId, signedId, baseKey). */
    @Query("SELECT COUNT(*) FROM kyber_used WHERE keyId = :keyId AND signedId = :signedId AND baseKey = :baseKey")
    abstract fun kyberUsedCount(keyId: Int, signedId: Int, baseKey: String): Int

    /**
     * IGNORE keeps the first entry for a (keyId, signedId, baseKey) triple, the table's primary
     * key, so kyberUsedCount for any triple is only ever 0 or 1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun putKyberUsed(e: KyberUsedEntity)

    @Query("DELETE FROM kyber_used")
    abstract fun clearKyberUsed()

    // local identity
    @Query("SELECT * FROM local_identity WHERE id = 0")
    abstract fun localIdentity(): LocalIdentityEntity?

    @Query("DELETE FROM sessions")
    abstract fun clearSessions()
}
