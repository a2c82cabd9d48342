/*
 * Holds preferences as a name-to-value map. While the Editor is not frozen, set adds an entry by
 * key name or removes it on null; toMutable makes an editable copy, and freeze then locks it.
 */
package preferences

/** A preferences snapshot; a frozen one (as the store hands out) refuses changes. */
class Editor(private var frozen: Boolean, internal val map: MutableMap<String, Any> = LinkedHashMap()) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: PreferenceKey<T>): T? = map[key.name] as T?

    operator fun <T> set(key: PreferenceKey<T>, value: T?) {
        check(!frozen) { "Do not mutate preferences once returned to DataStore." }
        if (value == null) map.remove(key.name) else map[key.name] = value
    }

    fun asMap(): Map<String, Any?> = LinkedHashMap(map)

    internal fun toMutable() = Editor(false, LinkedHashMap(map))

    internal fun freeze() {
        frozen = true
    }
}
