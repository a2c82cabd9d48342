/*
 * Migration calls shouldMigrate, then migrate with the running snapshot, then cleanUp once the
 * result is written. Both shouldMigrate and migrate read the selected SharedPreferences entries
 * fresh each time. cleanUp removes those entries and deletes the file once it is empty.
 */
package sharedprefs

import android.content.Context
import migration.MigrateFunction
import migration.ShouldMigrateCheck
import preferences.Editor

/** Moves the SharedPreferences of that name (the given keys, or all) into the store, then removes them. */
class SharedPrefsMigration(
    val context: Context,
    val name: String,
    val keys: Set<String>,
    val shouldRun: ShouldMigrateCheck,
    val migrateValues: MigrateFunction,
) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Compared by identity, not equality, so an empty caller set does not mean all keys.
     */
    private val allKeys get() = keys === SharedPrefsKeys.allKeys

    private fun values(): Map<String, *> = prefs.all.filterKeys { allKeys || it in keys }

    fun shouldMigrate(current: Editor): Boolean = values().isNotEmpty() && shouldRun(current)

    fun migrate(current: Editor): Editor = migrateValues(values(), current)

    fun cleanUp() {
        val editor = prefs.edit()
        if (allKeys) editor.clear() else keys.forEach { editor.remove(it) }
        editor.commit()
        if (prefs.all.isEmpty()) context.deleteSharedPreferences(name)
    }
}
