/*
 * Ties one named preferences store to an app Context; the store is built on first use, and its
 * file is resolved under the Context's files directory from name.
 */
package datastore

import android.content.Context
import app.support.PluginSupport
import coroutines.CoroutineScope
import files.FileProducer
import handlers.ErrorHandler
import store.DataStore
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext

/** A named preferences store kept in files/datastore/<name>.preferences.json. */
class JavaDataStorage(val context: Context, val name: String) {
    val editGuard = ThreadLocal<Boolean>()

    /**
     * Lazy, so each instance creates its store only once, at first access.
     */
    val dataStore: DataStore by lazy {
        PluginSupport.createDataStore(
            ErrorHandler(DataStoreSetup(this, 0)),
            DataStoreSetup(this, 1)(context) as List<*>,
            CoroutineScope(EmptyCoroutineContext),
            FileProducer { File(context.filesDir, "datastore/$name.preferences.json") },
        )
    }
}
