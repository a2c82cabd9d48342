/*
 * Tests ObserverRegistry, which keeps a list of observers and runs its callback, counted here in
 * changes, whenever that list changes. An observer added with a lifecycle owner leaves the list
 * when the owner is destroyed. Given a minimum state, it is in the list only while the owner is at
 * least in that state. The last test checks that LifecycleCallbackAdapter hands the activity's
 * back dispatcher to a BackDispatcher on create and not on later events.
 */
package lifecycle

import activity.BackDispatcher
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObserverRegistryTest {
    private var changes = 0
    private val registry = ObserverRegistry { changes++ }
    private val a = object : RegisteredObserver {}
    private val b = object : RegisteredObserver {}

    @Test
    fun observerIsRemovedWhenItsOwnerIsDestroyed() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        registry.addObserver(a, host.get())
        registry.addObserver(b, host.get())
        registry.removeObserver(b)
        assertEquals(listOf(a), registry.observers)
        // Counting changes: a added, b added, b removed, then a removed on destroy, giving 4.
        host.destroy()
        assertEquals(emptyList<RegisteredObserver>(), registry.observers)
        assertEquals(4, changes) // b's lifecycle registration ended with its removal
    }

    @Test
    fun gatedObserverFollowsItsStateUntilDestroy() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        registry.addObserver(a, host.get(), Lifecycle.State.RESUMED)
        assertEquals(0, registry.observers.size)
        host.start().resume()
        assertEquals(listOf(a), registry.observers)
        host.pause()
        assertEquals(0, registry.observers.size)
        host.resume().pause().stop().destroy()
        assertEquals(0, registry.observers.size)
        assertEquals(5, changes)
    }

    @Test
    fun backDispatcherIsAttachedOnCreateOnly() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java)
        val back = BackDispatcher {}
        // The adapter is added before create, so it receives ON_CREATE; a dispatcher set by hand
        // afterwards survives start and resume, showing that later events attach nothing.
        host.get().lifecycle.addObserver(LifecycleCallbackAdapter(1, back, host.get()))
        host.create()
        assertSame(host.get().onBackInvokedDispatcher, back.invokedDispatcher)
        val other = object : OnBackInvokedDispatcher {
            override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) {}
            override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) {}
        }
        back.setInvokedDispatcher(other)
        host.start().resume()
        assertSame(other, back.invokedDispatcher)
    }
}
