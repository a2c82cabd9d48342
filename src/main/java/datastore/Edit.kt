/*
 * Runs a transform inside the store's edit and uses the store's editGuard flag to refuse nested
 * calls.
 */
package datastore

import editing.PreferenceEditing
import preferences.Editor

suspend fun edit(
    store: JavaDataStorage,
    transform: (Editor) -> Unit,
): Editor? {
    val editGuard = store.editGuard
    // A nested call throws here, before the data is touched.
    return if (editGuard.get() == true) {
        throw IllegalStateException(
            "Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ",
        )
    } else {
        editGuard.set(true)
        try {
            PreferenceEditing.edit(store.dataStore, { prefs -> applyTransform(transform, prefs) })
        } finally {
            // Cleared in finally so that a throwing transform does not block every later edit.
            editGuard.set(false)
        }
    }
}
