package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Ключ уже обработанного входящего envelope — отсев дублей при повторной доставке. */
@Entity(tableName = "processed_envelopes")
class ProcessedEnvelopeEntity(@PrimaryKey val guid: String, val at: Long)
