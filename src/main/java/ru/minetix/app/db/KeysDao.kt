/*
 * Room DAO that stores and bulk-replaces the local key material: the single identity row, the
 * signed prekey, and lists of one-time and Kyber prekeys. Every insert replaces a row with the
 * same primary key. The count queries report how many one-time and Kyber prekeys are stored.
 * replaceAll runs clearAll and then the four inserts in one Room transaction, so no reader sees a
 * half-replaced key set.
 */
package ru.minetix.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class KeysDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putIdentity(e: LocalIdentityEntity)
    /**
     * Reads the row stored under id 0, which is the default id of LocalIdentityEntity. Returns
     * null before any identity has been written.
     */
    @Query("SELECT * FROM local_identity WHERE id = 0") abstract suspend fun identity(): LocalIdentityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putSignedPreKey(e: SignedPreKeyEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putPreKeys(e: List<PreKeyEntity>)
    @Query("SELECT COUNT(*) FROM prekeys") abstract suspend fun preKeyCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putKyberPreKeys(e: List<KyberPreKeyEntity>)
    @Query("SELECT COUNT(*) FROM kyber_prekeys") abstract suspend fun kyberPreKeyCount(): Int

    @Query("DELETE FROM local_identity") abstract suspend fun clearIdentity()
    @Query("DELETE FROM prekeys") abstract suspend fun clearPreKeys()
    @Query("DELETE FROM signed_prekeys") abstract suspend fun clearSignedPreKeys()
    @Query("DELETE FROM kyber_prekeys") abstract suspend fun clearKyberPreKeys()

    @Transaction
    open suspend fun clearAll() {
        clearIdentity(); clearPreKeys(); clearSignedPreKeys(); clearKyberPreKeys()
    }

    /** Атомарно заменить ключевой набор. */
    @Transaction
    open suspend fun replaceAll(
        identity: LocalIdentityEntity,
        signed: SignedPreKeyEntity,
        preKeys: List<PreKeyEntity>,
        kyber: List<KyberPreKeyEntity>,
    ) {
        // Clearing first drops old prekeys whose ids are missing from the new lists, which REPLACE
        // inserts alone would keep.
        clearAll()
        putIdentity(identity)
        putSignedPreKey(signed)
        putPreKeys(preKeys)
        putKyberPreKeys(kyber)
    }
}
