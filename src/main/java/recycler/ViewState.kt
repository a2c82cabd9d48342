/*
 * A single-method contract that returns an item count as Int.
 */
package recycler

interface ViewState {
    fun itemCount(): Int
}
