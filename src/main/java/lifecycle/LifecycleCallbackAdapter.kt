package lifecycle

import activity.BackDispatcher
import android.app.Activity as HostActivity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleCallbackAdapter(
    val kind: Int,
    val owner: Any,
    val target: Any,
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Kind 0 expects ObserverRegistry and RegisteredObserver; any other kind expects
        // BackDispatcher and HostActivity. Other types make the casts throw.
        when (kind) {
            0 -> {
                val registry = this.owner as ObserverRegistry
                val removable = target as RegisteredObserver
                if (event == Lifecycle.Event.ON_DESTROY) {
                    registry.removeObserver(removable)
                }
            }

            else -> {
                val dispatcher = this.owner as BackDispatcher
                val target = target as HostActivity
                // The back-invoked dispatcher is attached only once, at ON_CREATE.
                if (event == Lifecycle.Event.ON_CREATE) {
                    dispatcher.setInvokedDispatcher(target.getOnBackInvokedDispatcher())
                }
            }
        }
    }
}
