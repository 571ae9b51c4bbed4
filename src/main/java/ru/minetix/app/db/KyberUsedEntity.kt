package ru.minetix.app.db

import androidx.room.Entity

/** Журнал использованных Kyber-ключей (защита от переиспользования). */
@Entity(tableName = "kyber_used", primaryKeys = ["keyId", "signedId", "baseKey"])
class KyberUsedEntity(val keyId: Int, val signedId: Int, val baseKey: String)
