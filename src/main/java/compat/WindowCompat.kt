package compat

import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

/** Hides or shows the status and navigation bars through the window's WindowInsetsController. */
object WindowCompat {

    fun setSystemBarsHidden(window: Window, hidden: Boolean) {
        apply(window.insetsController, hidden)
    }

    // Before API 35 the window's controller may not exist until the decor view does.
    fun setSystemBarsHiddenApi30(window: Window, hidden: Boolean) {
        apply(window.decorView.windowInsetsController, hidden)
    }

    private fun apply(controller: WindowInsetsController?, hidden: Boolean) {
        if (controller == null) return
        if (hidden) controller.hide(WindowInsets.Type.systemBars()) else controller.show(WindowInsets.Type.systemBars())
    }
}
