package components

/**
 * A registered component: the keys it provides, what it depends on and the factory that makes it from a
 * container lookup ((Class<*>) -> Any?).
 */
class Component(
    val name: String?,
    val provided: Set<Any>,
    val dependencies: Set<Any>,
    val instantiation: Int,
    val type: Int,
    val factory: Function1<Any?, Any?>,
    val events: Set<Any>,
)
