package webview

/** Keeps the native instances that the Dart side refers to by id. */
open class InstanceManagerApi {
    val instances = HashMap<Long, Any>()

    fun removeStrongReference(id: Long) {
        instances.remove(id)
    }

    fun clear() = instances.clear()
}
