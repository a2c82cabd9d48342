package recycler

/** The adapter state of a recycled list. */
interface ViewState {
    fun itemCount(): Int
}
