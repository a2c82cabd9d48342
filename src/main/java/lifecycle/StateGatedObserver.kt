/*
 * Keeps an observer in its registry's active queue only while the lifecycle is at or above a
 * chosen state. The up event for that state adds the observer and runs the registry's change
 * notifier, and the matching down event removes it and notifies again. ON_DESTROY unregisters it
 * entirely.
 */
package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StateGatedObserver(
    val registry: ObserverRegistry,
    val state: Lifecycle.State,
    val observer: RegisteredObserver,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val notifier = registry.onChanged
        val queue = registry.observers
        // Event that brings the lifecycle up into the gated state
        val upEvent = when (state) {
            Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
            Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
            Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
            else -> null
        }
        // For states other than the three below, both events are null, so only ON_DESTROY has any
        // effect.
        if (event == upEvent) {
            queue.add(observer)
            notifier.run()
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            registry.removeObserver(observer)
        } else {
            // Event that takes the lifecycle down out of the gated state
            val downEvent = when (state) {
                // This case never matches for CREATED: ON_DESTROY is caught above, so it
                // unregisters without running the notifier.
                Lifecycle.State.CREATED -> Lifecycle.Event.ON_DESTROY
                Lifecycle.State.STARTED -> Lifecycle.Event.ON_STOP
                Lifecycle.State.RESUMED -> Lifecycle.Event.ON_PAUSE
                else -> null
            }
            if (event == downEvent) {
                queue.remove(observer)
                notifier.run()
            }
        }
    }
}
