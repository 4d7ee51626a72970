/*
 * Builds the one Room database the app shares, which holds the dict settings table and four
 * nickname tables, and keeps the default settings present. Callers get it through getDatabase,
 * which builds it once under a lock and then returns the cached instance. Each call also starts a
 * seed pass on an IO coroutine that finishes after the call returns, so an immediate read may not
 * see the defaults yet. An upgrade from version 2 runs the explicit migration; any other version
 * gap drops and rebuilds all tables, and the seed pass then restores the dict defaults.
 */
package com.dorrevo.data.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The version must move in step with the migrations: raising it without a matching Migration wipes
 * stored data through the destructive fallback.
 */
@Database(
    entities = [Dict::class, FastContact::class, SendContact::class, ForwardGroupName::class, ForwardFriendName::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun dictDao(): DictDao
    abstract fun fastContactDao(): FastContactDao
    abstract fun sendContactDao(): SendContactDao
    abstract fun forwardGroupNameDao(): ForwardGroupNameDao
    abstract fun forwardFriendNameDao(): ForwardFriendNameDao

    // Inserts every default entry whose key is not stored yet. One transaction a pass, so passes
    // that overlap run one after the other and never insert a key twice.
    private suspend fun ensureSeedData() = withTransaction {
        val dao = dictDao()
        Log.d("AppDatabase", "ensureSeedData")
        // Only keys missing from the table get a row, so values the user has changed survive every
        // pass. For example, if sn already has a row, that row is left as it is.
        Dict.initData().forEach { item ->
            val existing = dao.getValueByKey(item.key)
            if (existing == null) {
                dao.insert(item)
            }
        }
        // Runs on every pass after the inserts and removes any rows stored under this key, which
        // is not in the default list; when no rows match, nothing happens.
        dao.deleteByKey("fast_contact_skip_number")
    }

    companion object {
        const val DB_NAME = "wechattool.db"

        /**
         * Assigned only inside the synchronized block. Later calls read it without taking the
         * lock, which @Volatile makes safe.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Creates the four nickname tables added at version 3. Column types, nullability and index
         * names must equal what Room derives from the entities, because Room checks the schema
         * after migrating and fails on any mismatch. IF NOT EXISTS lets the migration run over
         * tables that already exist.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS fastContact (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        nickname TEXT NOT NULL,
                        tag TEXT
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_fastContact_nickname ON fastContact(nickname)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS sendContact (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        nickname TEXT NOT NULL,
                        tag TEXT
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_sendContact_nickname ON sendContact(nickname)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS forwardGroupName (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        nickname TEXT NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_forwardGroupName_nickname ON forwardGroupName(nickname)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS forwardFriendName (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        nickname TEXT NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_forwardFriendName_nickname ON forwardFriendName(nickname)")
            }
        }

        /**
         * Every call, including cache hits, starts a background seed pass on IO. That is harmless
         * because the pass adds missing keys in a transaction and never overwrites.
         */
        fun getDatabase(context: Context): AppDatabase {
            val existing = INSTANCE
            if (existing != null) {
                CoroutineScope(Dispatchers.IO).launch { existing.ensureSeedData() }
                return existing
            }

            return synchronized(this) {
                // Second null check under the lock: a thread that waited while another thread
                // built the database reuses that instance instead of opening a second one.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DB_NAME
                ).addMigrations(MIGRATION_2_3)
                    .fallbackToDestructiveMigration()
                    .build().also { database ->
                        INSTANCE = database
                        CoroutineScope(Dispatchers.IO).launch { database.ensureSeedData() }
                    }
            }
        }
    }
}
