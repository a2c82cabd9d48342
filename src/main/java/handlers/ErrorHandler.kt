/*
 * Adapts a function to CorruptionHandler: its result, cast to Editor, becomes the replacement
 * data.
 */
package handlers

import datastore.CorruptionHandler
import preferences.Editor
import store.StoreCorruptionException

class ErrorHandler(val produceNewData: (StoreCorruptionException) -> Any?) : CorruptionHandler {
    override fun handleCorruption(ex: StoreCorruptionException): Editor = produceNewData(ex) as Editor
}
