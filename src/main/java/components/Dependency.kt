package components

/** A component's need of the instance the container holds for [serviceKey]. */
data class Dependency(val serviceKey: ServiceKey) {
    companion object {
        fun of(type: Class<*>): Dependency = Dependency(ServiceKey.of(type))
    }
}
