package components

/** The key a component is provided or looked up under: its type. */
data class ServiceKey(val type: Class<*>) {
    companion object {
        @JvmStatic
        fun of(type: Class<*>) = ServiceKey(type)
    }
}
