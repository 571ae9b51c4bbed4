package ru.minetix.app.di

import android.content.Context
import androidx.room.Room
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import ru.minetix.app.db.AppDatabase
import ru.minetix.app.secure.SecretStore

/**
 * Builds the database as AppModule.database() does, until AppModule compiles. It sits in the di
 * package because robolectric.properties instruments that package, so System.loadLibrary is
 * intercepted here as in AppModule.
 */
internal fun openDatabase(ctx: Context, store: SecretStore, name: String = "minetix.db"): AppDatabase {
    System.loadLibrary("sqlcipher")
    return Room
        .databaseBuilder(ctx, AppDatabase::class.java, name)
        .openHelperFactory(SupportOpenHelperFactory(store.databasePassphrase()))
        .addMigrations(
            AppDatabase.MIGRATION_1_2,
            AppDatabase.MIGRATION_2_3,
            AppDatabase.MIGRATION_3_4,
            AppDatabase.MIGRATION_4_5,
            AppDatabase.MIGRATION_5_6,
        )
        .build()
}
