/*
 * A typed preference name; Editor looks values up by name alone.
 */
package preferences

data class PreferenceKey<T>(val name: String)
