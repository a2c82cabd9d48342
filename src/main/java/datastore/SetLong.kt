/*
 * Writes a nullable long under key on the given editor.
 */
package datastore

import preferences.Editor
import preferences.PreferenceKey

internal suspend fun setLong(preferences: Editor, key: PreferenceKey<Long>, value: Long?) {
    preferences.set(key, value)
}
