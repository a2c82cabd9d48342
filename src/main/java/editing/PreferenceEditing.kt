package editing

import preferences.Editor
import store.DataStore

object PreferenceEditing {
    /** Applies transform to a mutable copy of the current snapshot, persists it and returns it. */
    suspend fun edit(dataStore: DataStore, transform: suspend (Editor) -> Unit): Editor =
        dataStore.updateData { prefs -> prefs.toMutable().also { transform(it); it.freeze() } }
}
