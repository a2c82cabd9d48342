/*
 * Invokes the caller's transform on the editor it is given.
 */
package datastore

import preferences.Editor

internal suspend fun applyTransform(transform: (Editor) -> Unit, preferences: Editor) {
    transform(preferences)
}
