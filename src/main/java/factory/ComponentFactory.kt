package factory

import android.content.Context
import engine.ComponentBuilder

/** Makes the named component through [builder] from the Context that the container lookup gives. */
class ComponentFactory(val kind: Int, val name: String, val builder: ComponentBuilder) : Function1<Any?, Any?> {
    override fun invoke(container: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        val lookup = container as (Class<*>) -> Any?
        return builder.build(name, lookup(Context::class.java) as Context)
    }
}
