/*
 * Declares the Room database at schema version 6 and the migrations that bring an older on-device
 * database up to it one version at a time. When these migrations are given to the builder, Room
 * runs them in order from the stored version, so a version 2 database passes through 2→3, 3→4, 4→5
 * and 5→6. Each step only creates tables or adds columns, so existing rows survive.
 */
package ru.minetix.app.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Every entity listed here needs a table that the migrations produce; with exportSchema false,
 * Room writes no schema file at build time.
 */
@Database(
    entities = [
        ConversationEntity::class, MessageEntity::class, ReactionEntity::class, AttachmentEntity::class, CallEntity::class, SessionEntity::class,
        IdentityEntity::class, KyberUsedEntity::class, ProcessedEnvelopeEntity::class,
        LocalIdentityEntity::class, PreKeyEntity::class, SignedPreKeyEntity::class, KyberPreKeyEntity::class,
    ],
    version = 6,
    exportSchema = false,
)
/**
 * Room generates the implementation, including the DAO accessors and the tables for a fresh
 * install at version 6, where no migration runs.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun chat(): ChatDao
    abstract fun keys(): KeysDao
    abstract fun signal(): SignalDao

    companion object {
        /** v1 → v2: создаёт недостающие таблицы (IF NOT EXISTS); существующие данные не трогаем. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // IF NOT EXISTS lets this step succeed whether or not a version 1 database already
            // held some of these tables, and it leaves existing tables and their rows untouched.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`address` TEXT NOT NULL, `account` TEXT NOT NULL, `device` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`address`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `identities` (`account` TEXT NOT NULL, `identityKey` BLOB NOT NULL, `firstSeen` INTEGER NOT NULL, `changedAt` INTEGER, `verified` INTEGER NOT NULL, PRIMARY KEY(`account`))")
                // The three-column key lets each combination of keyId, signedId and baseKey be
                // stored only once.
                db.execSQL("CREATE TABLE IF NOT EXISTS `kyber_used` (`keyId` INTEGER NOT NULL, `signedId` INTEGER NOT NULL, `baseKey` TEXT NOT NULL, PRIMARY KEY(`keyId`, `signedId`, `baseKey`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`peerId` TEXT NOT NULL, `nickname` TEXT, `displayName` TEXT, `profileKey` BLOB, `lastText` TEXT, `lastAt` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `identityChanged` INTEGER NOT NULL, PRIMARY KEY(`peerId`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `peerId` TEXT NOT NULL, `outgoing` INTEGER NOT NULL, `text` TEXT NOT NULL, `sentAt` INTEGER NOT NULL, `serverTs` INTEGER, `status` INTEGER NOT NULL, `quoteId` TEXT, `quoteText` TEXT, `quoteOutgoing` INTEGER, PRIMARY KEY(`id`))")
                // Room compares migrated tables and indices with the entities when opening the
                // database, so this index name and its column order (peerId, then sentAt) must
                // match the messages entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peerId_sentAt` ON `messages` (`peerId`, `sentAt`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `reactions` (`messageId` TEXT NOT NULL, `author` TEXT NOT NULL, `emoji` TEXT NOT NULL, PRIMARY KEY(`messageId`, `author`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `processed_envelopes` (`guid` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`guid`))")
                // The device's own keys (KeysDao, SignalDao), so a version 1 file without them still
                // ends with every table the entities name.
                db.execSQL("CREATE TABLE IF NOT EXISTS `local_identity` (`id` INTEGER NOT NULL, `keyPair` BLOB NOT NULL, `registrationId` INTEGER NOT NULL, `profileKey` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `prekeys` (`id` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `signed_prekeys` (`id` INTEGER NOT NULL, `record` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `kyber_prekeys` (`id` INTEGER NOT NULL, `record` BLOB NOT NULL, `lastResort` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /** v2 → v3: таблица вложений (фото/видео/файлы). Данные диалогов не трогаем. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // messageId is the primary key, so a message has at most one attachment row; the
                // waveform column is added by the next step, which gives migrated databases the
                // same columns as fresh ones.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `attachments` (" +
                        "`messageId` TEXT NOT NULL, `kind` INTEGER NOT NULL, `contentType` TEXT NOT NULL, " +
                        "`fileName` TEXT, `size` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, " +
                        "`durationMs` INTEGER NOT NULL, `thumbnail` BLOB, `cdnKey` TEXT, `keyMaterial` BLOB, " +
                        "`digest` BLOB, `localPath` TEXT, `state` INTEGER NOT NULL, `progress` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`messageId`))",
                )
            }
        }

        /** v3 → v4: waveform для голосовых (аддитивная колонка; данные сохранены). */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so existing attachments get NULL, which
                // matches the entity's waveform default of null.
                db.execSQL("ALTER TABLE `attachments` ADD COLUMN `waveform` BLOB")
            }
        }

        /** v4 → v5: таблица звонков в истории чата. Данные сохранены. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `calls` (" +
                        "`id` TEXT NOT NULL, `peerId` TEXT NOT NULL, `outgoing` INTEGER NOT NULL, " +
                        "`video` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, " +
                        "`durationSec` INTEGER NOT NULL, `result` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))",
                )
            }
        }

        /** v5 → v6: профили — аватар/версия профиля на диалоге + локальная блокировка. Данные сохранены. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `conversations` ADD COLUMN `avatar` BLOB")
                // SQLite only allows adding a NOT NULL column when it has a default, so existing
                // conversations get profileVersion 0 and blocked 0; the avatar column above is
                // nullable and gets NULL.
                db.execSQL("ALTER TABLE `conversations` ADD COLUMN `profileVersion` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `conversations` ADD COLUMN `blocked` INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
