package migration

import preferences.Editor
import kotlin.coroutines.Continuation

/** True when some key to migrate is not yet in the store (always, for all keys). */
class ShouldMigrateCheck(val keys: Set<String>, completion: Continuation<*>?) {
    operator fun invoke(current: Editor): Boolean =
        keys === MigrationKeys.allKeys || keys.any { it !in current.map }
}
