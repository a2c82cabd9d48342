package datastore

import coroutines.CoroutineScope
import preferences.Editor
import store.DataStore
import store.StoreCorruptionException
import java.util.concurrent.Semaphore

/**
 * Reads and writes every snapshot through storage. The init tasks run once, before the first
 * snapshot is served; a corrupt file is replaced with what the handler gives. Updates run one at a
 * time (not reentrant: a nested update blocks).
 */
class DataStoreImpl(
    val storage: Storage,
    val initTasks: List<Migration>,
    val handler: CorruptionHandler,
    val scope: CoroutineScope,
) : DataStore(null) {
    private val updates = Semaphore(1)
    private var initialized = false

    private fun read(): Editor = try {
        storage.read()
    } catch (e: StoreCorruptionException) {
        handler.handleCorruption(e).also { storage.write(it) }
    }

    @Synchronized
    private fun load(): Editor {
        var data = read()
        if (!initialized) {
            for (task in initTasks) task.run(data) { storage.write(it); data = it }
            initialized = true
        }
        return data
    }

    override fun getData(): suspend () -> Editor = { load() }

    override suspend fun updateData(transform: suspend (Editor) -> Editor): Editor {
        updates.acquire()
        try {
            val data = load()
            return transform(data).also { if (it !== data) storage.write(it) }
        } finally {
            updates.release()
        }
    }
}
