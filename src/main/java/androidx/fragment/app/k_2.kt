package androidx.fragment.app

import android.view.View

/** Measures children along the layout's axis: b end edge, c start edge, f total space. */
interface k_2 {
    fun b(view: View): Int

    fun c(view: View): Int

    fun f(): Int
}
