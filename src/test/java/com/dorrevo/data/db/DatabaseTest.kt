/*
 * Tests AppDatabase end to end under Robolectric: creating and seeding a new install, migrating a
 * version-2 file, the dictionary DAO, the nickname lists, and the dictionary methods on the
 * WebServiceBridgeDb that the launched app registers. The private INSTANCE singleton is cleared by
 * reflection before each test so getDatabase opens the database afresh. Opening it starts a
 * background seed pass, so tests call waitForSeed before reading, and DAO calls run through io.
 */
package com.dorrevo.data.db

import android.database.sqlite.SQLiteDatabase
import com.dorrevo.app.MainActivity
import com.dorrevo.app.launchApp
import com.dorrevo.app.web.WebServiceBridgeDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Key-to-value map of the seed rows from Dict.initData, which the seed pass must leave in the
     * table.
     */
    private val defaults = Dict.initData().associate { it.key to it.value }

    /** Room refuses queries on the main thread, which is the test's thread under Robolectric. */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Waits for the background seed pass: every default key there, the dropped key gone. */
    private fun waitForSeed(db: AppDatabase) {
        val deadline = System.currentTimeMillis() + 10_000
        val dao = db.dictDao()
        // Polls every 10 ms; check throws IllegalStateException once 10 seconds pass without every
        // default key present and the dropped key absent.
        while (!io { defaults.keys.all { dao.countByKeySync(it) > 0 } && dao.countByKeySync("fast_contact_skip_number") == 0 }) {
            check(System.currentTimeMillis() < deadline) { "seed pass did not finish" }
            Thread.sleep(10)
        }
    }

    /**
     * INSTANCE is a static field, hence get(null) and set(null, ...) on it.
     */
    private val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }

    /** The launched app's bridge, once the seed pass that opening the database started is done. */
    private fun launchedBridge(): WebServiceBridgeDb {
        launchApp()
        waitForSeed(instance.get(null) as AppDatabase)
        return shadowOf(MainActivity.webViewInstance).getJavascriptInterface("Android") as WebServiceBridgeDb
    }

    @Before
    fun freshDatabase() {
        // Forces getDatabase to build a new instance instead of reusing one left by an earlier
        // test.
        instance.set(null, null)
    }

    @Test
    fun newInstallIsSeededAndTheSeedPassNeverOverwrites() {
        val db = AppDatabase.getDatabase(context)
        waitForSeed(db)
        // A new install is created directly at schema version 3.
        assertEquals(3, db.openHelper.readableDatabase.version)
        val dao = db.dictDao()
        defaults.forEach { (key, value) -> assertEquals(value, io { dao.getValueByKey(key) }) }

        io {
            dao.updateValueByKey(Dict.MOMENT_REPLY, "收到")
            dao.deleteByKey(Dict.SN)
            dao.insert(Dict(key = "fast_contact_skip_number", value = "3"))
        }
        // waitForSeed returns only once the fast_contact_skip_number row just inserted is gone, so
        // this second getDatabase call must run the seed pass again.
        AppDatabase.getDatabase(context)
        waitForSeed(db)
        assertEquals("收到", io { dao.getValueByKey(Dict.MOMENT_REPLY) })
        // The seed pass leaves the edited value in place and adds no second row for the key.
        assertEquals(1, io { dao.countByKeySync(Dict.MOMENT_REPLY) })
        assertEquals("", io { dao.getValueByKey(Dict.SN) })
    }

    @Test
    fun versionTwoFileMigratesToThreeAndKeepsItsValues() {
        val file = context.getDatabasePath(AppDatabase.DB_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE dict (id INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT NOT NULL, value TEXT NOT NULL)")
            old.execSQL("INSERT INTO dict (`key`, value) VALUES (?, ?)", arrayOf(Dict.MOMENT_REPLY, "收到"))
            // Marking the hand-built file as version 2 makes opening it run MIGRATION_2_3 instead
            // of a fresh create.
            old.version = 2
        }

        val db = AppDatabase.getDatabase(context)
        waitForSeed(db)
        assertEquals("收到", io { db.dictDao().getValueByKey(Dict.MOMENT_REPLY) })
        val sqlite = db.openHelper.readableDatabase
        assertEquals(3, sqlite.version)
        val tables = sqlite.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        // Migration keeps the old dict row and adds the four nickname tables.
        assertTrue(tables.containsAll(listOf("fastContact", "sendContact", "forwardGroupName", "forwardFriendName")))
    }

    @Test
    fun getAllDictListsEveryRow() {
        val rows = JSONArray(launchedBridge().getAllDict())
        val listed = (0 until rows.length()).map { rows.getJSONObject(it) }
        assertEquals(defaults, listed.associate { it.getString("key") to it.getString("value") })
        assertTrue(listed.all { it.getInt("id") > 0 })
    }

    @Test
    fun readSettingGivesTheValueOrEmpty() {
        val bridge = launchedBridge()
        assertEquals("好呀", bridge.getDictValueByKey(Dict.MOMENT_REPLY))
        assertEquals("30", bridge.getAppDictValueByKey(Dict.MOMENT_TIME))
        assertEquals("", bridge.getDictValueByKey("missing"))
        // Both getters give an empty string for a key that has no row.
        assertEquals("", bridge.getAppDictValueByKey("missing"))
    }

    @Test
    fun writeSettingUpdatesOrInserts() {
        val bridge = launchedBridge()
        val dao = (instance.get(null) as AppDatabase).dictDao()
        assertTrue(bridge.updateDictValueByKey(Dict.MOMENT_REPLY, "收到"))
        assertTrue(bridge.updateAppDictValueByKey("new_key", "1"))
        assertEquals("收到", bridge.getAppDictValueByKey(Dict.MOMENT_REPLY))
        assertEquals("1", bridge.getDictValueByKey("new_key"))
        // Updating an existing key and inserting a new one each leave exactly one row per key.
        listOf(Dict.MOMENT_REPLY, "new_key").forEach { assertEquals(1, io { dao.countByKeySync(it) }) }
    }

    @Test
    fun dictDaoReadsAndWritesByKey() {
        val dao = AppDatabase.getDatabase(context).dictDao()
        io {
            dao.insertOrUpdate(Dict(key = "k", value = "1"))
            assertEquals("1", dao.getValueByKey("k"))
            // insertOrUpdate replaces the value of an existing key instead of adding a row.
            dao.insertOrUpdate(Dict(key = "k", value = "2"))
            assertEquals("2", dao.getValueByKey("k"))
            assertEquals(1, dao.countByKeySync("k"))

            dao.insertSync(Dict(key = "s", value = "a"))
            dao.updateValueByKeySync("s", "b")
            assertEquals("b", dao.getValueByKeySync("s"))
            // deleteByKey returns the number of rows removed.
            assertEquals(1, dao.deleteByKey("s"))
            assertEquals(0, dao.countByKeySync("s"))
        }
    }

    @Test
    fun nameListsKeepNicknamesUnique() {
        val db = AppDatabase.getDatabase(context)
        io {
            val fast = db.fastContactDao()
            assertTrue(fast.insertIgnoreSync(FastContact(nickname = "张三", tag = "友")) > 0)
            // The unique nickname index makes a duplicate insert be ignored, which Room reports as
            // -1 instead of a row id.
            assertEquals(-1L, fast.insertIgnoreSync(FastContact(nickname = "张三")))
            assertEquals(1, fast.countByNicknameSync("张三"))
            fast.clearSync()
            assertEquals(0, fast.countByNicknameSync("张三"))

            val forward = db.forwardFriendNameDao()
            assertTrue(forward.insertIgnoreSync(ForwardFriendName(nickname = "李四")) > 0)
            assertEquals(-1L, forward.insertIgnoreSync(ForwardFriendName(nickname = "李四")))
            assertEquals(1, forward.countByNicknameSync("李四"))
            forward.clearSync()
            assertEquals(0, forward.countByNicknameSync("李四"))
        }
    }
}
