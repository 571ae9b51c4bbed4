/*
 * Stands in for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android), whose native
 * library is built for Android devices only. It hands every open on to the framework SQLite helper,
 * so here the database file is plain SQLite and the passphrase is not used.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

@Suppress("UNUSED_PARAMETER")
class SupportOpenHelperFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
