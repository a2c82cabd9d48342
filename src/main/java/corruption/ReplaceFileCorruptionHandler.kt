package corruption

import datastore.CorruptionHandler
import preferences.Editor
import store.StoreCorruptionException

/** The default handler: a corrupt file is replaced with empty preferences. */
class ReplaceFileCorruptionHandler(val kind: Int) : CorruptionHandler {
    override fun handleCorruption(ex: StoreCorruptionException): Editor = Editor(true)
}
