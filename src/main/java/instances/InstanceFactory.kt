package instances

import components.Component

/** Gives the instance it was made with. */
class InstanceFactory(val kind: Int, private val value: Any?) : Component.Factory {
    override fun create(container: Component.Container): Any? = value
}
