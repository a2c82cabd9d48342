package instances

/** Gives the same value whatever the container. */
class InstanceFactory(val kind: Int, val value: Any?) : Function1<Any?, Any?> {
    override fun invoke(container: Any?): Any? = value
}
