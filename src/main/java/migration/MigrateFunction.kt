package migration

import preferences.Editor
import kotlin.coroutines.Continuation

/** Copies the SharedPreferences values whose keys the store does not hold yet. */
class MigrateFunction(val kind: Int, completion: Continuation<*>?) {
    operator fun invoke(values: Map<String, *>, current: Editor): Editor {
        val next = current.toMutable()
        for ((key, value) in values) {
            if (value == null || key in next.map) continue
            next.map[key] = if (value is Set<*>) value.mapTo(LinkedHashSet()) { it as String } else value
        }
        next.freeze()
        return next
    }
}
