package components

/** A component a container builds: the keys it provides and depends on, and the factory that makes it. */
class Component(
    val name: String?,
    val provided: Set<Any>,
    val dependencies: Set<Any>,
    val instantiation: Int,
    val type: Int,
    val factory: Factory,
    val events: Set<Any>
) {
    /** What the container hands a factory: the instance it holds for a key. */
    fun interface Container {
        fun get(key: ServiceKey): Any?
    }

    fun interface Factory {
        fun create(container: Container): Any?
    }
}
