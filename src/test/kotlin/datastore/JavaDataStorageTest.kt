/*
 * Checks JavaDataStorage, a key-value store kept in a JSON file, by running its suspend functions
 * synchronously through run. Stores opened with the same name share one file, so a second instance
 * reads what the first wrote. Other tests cover a refused nested edit, a one-time move of
 * SharedPreferences values in which values already stored win, and recovery from an unreadable
 * file.
 */
package datastore

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preferences.PreferenceKey
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class JavaDataStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val count = PreferenceKey<Long>("count")

    /**
     * The block starts with a continuation that stores its outcome, which is read back at once;
     * this works only when the block finishes without suspending, otherwise result is still null
     * and !! throws.
     */
    private fun <T> run(block: suspend () -> T): T {
        var result: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!.getOrThrow()
    }

    @Test
    fun editsPersistToAFileASecondStorageReads() {
        val store = JavaDataStorage(context, "prefs")
        // A key that is absent reads as -1.
        assertEquals(-1L, run { getLong(store, count) })
        run { edit(store) { it[PreferenceKey<String>("name")] = "Ann" } }
        run { putLong(store, count, 42L) }
        assertEquals(42L, run { getLong(store, count) })
        val again = JavaDataStorage(context, "prefs")
        assertEquals(mapOf("name" to "Ann", "count" to 42L), run { getAll(again) })
        // Putting null removes the key, and the first instance sees the removal, reading -1 again.
        run { putLong(again, count, null) }
        assertEquals(-1L, run { getLong(store, count) })
    }

    @Test
    fun nestedEditIsRefusedAndAFailedEditBlocksNothing() {
        val store = JavaDataStorage(context, "prefs")
        val e = assertThrows(IllegalStateException::class.java) {
            // The inner edit throws; the outer edit's write of 1 is not kept, and the next edit
            // runs normally.
            run { edit(store) { it[count] = 1L; run { edit(store) {} } } }
        }
        assertTrue(e.message!!.startsWith("Don't call JavaDataStorage.edit() from within"))
        assertEquals(-1L, run { getLong(store, count) })
        run { edit(store) { it[count] = 7L } }
        assertEquals(7L, run { getLong(store, count) })
    }

    @Test
    fun sharedPreferencesMoveIntoTheStoreOnceKeepingStoredValues() {
        // The store already holds count=9, so the SharedPreferences value 5 for that key is
        // dropped while the other keys, one of each type, move in and the preferences are emptied;
        // the second read shows the move does not run again.
        run { putLong(JavaDataStorage(context, "legacy"), count, 9L) }
        context.getSharedPreferences("legacy", Context.MODE_PRIVATE).edit().putLong("count", 5L)
            .putString("s", "x").putStringSet("set", setOf("a", "b")).putBoolean("b", true)
            .putFloat("f", 1.5f).putInt("i", 3).commit()
        val expected = mapOf("count" to 9L, "s" to "x", "set" to setOf("a", "b"), "b" to true, "f" to 1.5f, "i" to 3)
        assertEquals(expected, run { getAll(JavaDataStorage(context, "legacy")) })
        assertTrue(context.getSharedPreferences("legacy", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(expected, run { getAll(JavaDataStorage(context, "legacy")) })
    }

    @Test
    fun corruptFileIsReplacedThroughTheHandlerAndTheStoreServesAgain() {
        val store = JavaDataStorage(context, "broken")
        val file = File(context.filesDir, "datastore/broken.preferences.json")
        file.parentFile!!.mkdirs()
        // Each of the three contents is unreadable: the read returns an empty map and the file is
        // rewritten as {}, after which writes work again.
        for (bad in listOf("{not json", """{"count":["l","x"]}""", """{"count":["q","1"]}""")) {
            file.writeText(bad)
            assertEquals(emptyMap<String, Any?>(), run { getAll(store) })
            assertEquals("{}", file.readText())
        }
        run { putLong(store, count, 3L) }
        assertEquals(3L, run { getLong(store, count) })
    }
}
