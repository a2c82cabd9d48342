package recycler

import android.view.ViewGroup

/** Layout parameters of a recycled item view. */
open class LayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height)
