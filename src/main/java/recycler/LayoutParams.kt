package recycler

import android.view.ViewGroup

/** The layout params a list's children carry. */
abstract class LayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height)
