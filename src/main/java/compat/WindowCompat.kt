package compat

import android.view.Window
import android.view.WindowInsets

/** Hides or shows the status and navigation bars. */
object WindowCompat {
    /** API 35 draws edge to edge by itself: only the bars are hidden or shown. */
    fun setSystemBarsHidden(window: Window, hidden: Boolean) {
        val controller = window.insetsController ?: return
        if (hidden) controller.hide(WindowInsets.Type.systemBars()) else controller.show(WindowInsets.Type.systemBars())
    }

    /** API 30 to 34: the content also goes behind the bars while they are hidden. */
    fun setSystemBarsHiddenApi30(window: Window, hidden: Boolean) {
        window.setDecorFitsSystemWindows(!hidden)
        setSystemBarsHidden(window, hidden)
    }
}
