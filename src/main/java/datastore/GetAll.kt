/*
 * Reads the first data snapshot as a map; a null snapshot yields an empty map.
 */
package datastore

import flows.FlowTerminals
import preferences.Editor

internal suspend fun getAll(store: JavaDataStorage): Map<String, Any?> =
    (FlowTerminals.first(store.dataStore.getData()) as Editor?)?.asMap() ?: emptyMap()
