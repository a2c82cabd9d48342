package store

import preferences.Editor

/** A preferences store; this base hands every call on to the store it wraps. */
open class DataStore(private val target: DataStore?) {
    /** Each call of the returned function reads the current snapshot. */
    open fun getData(): suspend () -> Editor = target!!.getData()

    open suspend fun updateData(transform: suspend (Editor) -> Editor): Editor = target!!.updateData(transform)
}
