package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the active observers; onChanged runs whenever the set changes. */
class ObserverRegistry(val onChanged: Runnable) {
    val observers = CopyOnWriteArrayList<RegisteredObserver>()
    private val registrations = HashMap<RegisteredObserver, Pair<Lifecycle, LifecycleEventObserver>>()

    /**
     * Without a state the observer is active now and dropped when the owner is destroyed; with one
     * it is active only while the owner's lifecycle is at least in that state.
     */
    fun addObserver(observer: RegisteredObserver, owner: LifecycleOwner, state: Lifecycle.State? = null) {
        if (state == null) {
            observers.add(observer)
            onChanged.run()
        }
        val lifecycle = owner.lifecycle
        registrations.remove(observer)?.let { it.first.removeObserver(it.second) }
        val callback = if (state == null) LifecycleCallbackAdapter(0, this, observer) else StateGatedObserver(this, state, observer)
        registrations[observer] = lifecycle to callback
        lifecycle.addObserver(callback)
    }

    fun removeObserver(observer: RegisteredObserver) {
        observers.remove(observer)
        registrations.remove(observer)?.let { it.first.removeObserver(it.second) }
        onChanged.run()
    }
}
