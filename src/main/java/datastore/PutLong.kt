package datastore

import editing.PreferenceEditing
import preferences.Editor
import preferences.PreferenceKey

/**
 * Writes value under key (null removes it); returns the edited Editor.
 */
suspend fun putLong(
    store: JavaDataStorage,
    key: PreferenceKey<Long>,
    value: Long?,
): Editor = PreferenceEditing.edit(store.dataStore, { prefs -> setLong(prefs, key, value) })
