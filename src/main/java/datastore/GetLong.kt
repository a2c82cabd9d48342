/*
 * Reads a long from the first data snapshot, or returns -1 when it is absent.
 */
package datastore

import flows.FlowTerminals
import preferences.Editor
import preferences.PreferenceKey

internal suspend fun getLong(store: JavaDataStorage, key: PreferenceKey<Long>): Long =
    (FlowTerminals.first(store.dataStore.getData()) as Editor?)?.get(key) ?: -1L
