package factory

import android.content.Context
import auth.AuthComponent
import components.Component
import components.ServiceKey
import engine.ComponentBuilder

/** Makes the AuthComponent named [name] from the Context the container gives, through [builder]. */
class ComponentFactory(
    val kind: Int,
    private val name: String,
    private val builder: ComponentBuilder
) : Component.Factory {
    override fun create(container: Component.Container): Any? =
        AuthComponent(name, builder.build(container.get(ServiceKey.of(Context::class.java)) as Context))
}
