/*
 * A single-method contract that returns a child count as Int.
 */
package recycler

interface RecyclerLayoutHelper {
    fun childCount(): Int
}
