package datastore

import preferences.Editor
import store.StoreCorruptionException

/** Gives the data that replaces a corrupt store file. */
interface CorruptionHandler {
    fun handleCorruption(ex: StoreCorruptionException): Editor
}
