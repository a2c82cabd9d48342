package components

/** A component's need of another service. */
data class Dependency(val serviceKey: ServiceKey) {
    companion object {
        @JvmStatic
        fun of(type: Class<*>) = Dependency(ServiceKey.of(type))
    }
}
