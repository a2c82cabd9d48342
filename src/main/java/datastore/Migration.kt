package datastore

import preferences.Editor
import sharedprefs.SharedPrefsMigration
import kotlin.coroutines.Continuation

/** Runs the migrations that apply, writes the result, then lets each one clean up its source. */
class Migration(val migrations: List<*>, completion: Continuation<*>?) {
    fun run(data: Editor, write: (Editor) -> Unit) {
        var current = data
        val done = ArrayList<SharedPrefsMigration>()
        for (m in migrations) {
            m as SharedPrefsMigration
            if (m.shouldMigrate(current)) {
                current = m.migrate(current)
                done.add(m)
            }
        }
        if (done.isEmpty()) return
        write(current)
        done.forEach { it.cleanUp() }
    }
}
