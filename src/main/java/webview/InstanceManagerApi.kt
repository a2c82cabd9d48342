package webview

/** The Android side of the Dart instance manager: the instances kept alive by identifier. */
class InstanceManagerApi {
    val instances = HashMap<Long, Any>()

    fun removeStrongReference(identifier: Long) {
        instances.remove(identifier)
    }

    fun clear() {
        instances.clear()
    }
}
