package androidx.fragment.app

import android.view.View

/** Measures views along one axis of a scrolling layout. */
interface k_2 {
    /** The view's end edge. */
    fun b(view: View): Int

    /** The view's start edge. */
    fun c(view: View): Int

    /** The total space of the layout. */
    fun f(): Int
}
