package recycler

/** The layout that holds the item views. */
interface RecyclerLayoutHelper {
    fun childCount(): Int
}
