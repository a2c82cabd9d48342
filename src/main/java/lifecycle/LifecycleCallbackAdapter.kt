/*
 * Turns lifecycle events into one of two actions chosen by kind. Kind 0 removes a registered
 * observer from its registry on destroy. Other kinds pass the activity's back-invoked dispatcher
 * to a BackDispatcher on create. All other events are ignored.
 */
package lifecycle

import activity.BackDispatcher
import android.app.Activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleCallbackAdapter(
    val kind: Int,
    val owner: Any,
    val target: Any,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Kind 0 expects ObserverRegistry and RegisteredObserver; any other kind expects
        // BackDispatcher and Activity. Other types make the casts throw.
        when (kind) {
            0 -> {
                val registry = owner as ObserverRegistry
                val removable = target as RegisteredObserver
                if (event == Lifecycle.Event.ON_DESTROY) {
                    registry.removeObserver(removable)
                }
            }

            else -> {
                val dispatcher = owner as BackDispatcher
                val activity = target as Activity
                if (event == Lifecycle.Event.ON_CREATE) {
                    // getOnBackInvokedDispatcher exists only from Android API 33, so this branch
                    // needs that level.
                    dispatcher.setInvokedDispatcher(activity.getOnBackInvokedDispatcher())
                }
            }
        }
    }
}
