package datastore

import editing.PreferenceEditing
import preferences.Editor
import preferences.PreferenceKey

/**
 * Writes defaultValue under key rather than reading it; returns the edited Editor.
 */
suspend fun GetLongLambda(
    store: JavaDataStorage,
    key: PreferenceKey<Long>,
    defaultValue: Long?,
): Editor = PreferenceEditing.edit(store.dataStore, { prefs -> WriteLongLambda(prefs, key, defaultValue) })
