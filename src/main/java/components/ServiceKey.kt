package components

/** Names a provided type; equal for the same class. */
data class ServiceKey(val type: Class<*>) {
    companion object {
        fun of(type: Class<*>): ServiceKey = ServiceKey(type)
    }
}
