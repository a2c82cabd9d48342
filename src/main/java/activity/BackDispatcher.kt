package activity

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** Hands the platform's back gestures to onBack once attached to a host's dispatcher. */
class BackDispatcher(val onBack: Runnable) {
    var invokedDispatcher: OnBackInvokedDispatcher? = null
        private set
    private val callback = OnBackInvokedCallback { onBack.run() }

    fun setInvokedDispatcher(dispatcher: OnBackInvokedDispatcher) {
        invokedDispatcher?.unregisterOnBackInvokedCallback(callback)
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        invokedDispatcher = dispatcher
    }
}
