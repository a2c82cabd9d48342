/*
 * Sends each cellular collision on a call channel as an event map to a single event-stream
 * listener, and holds events while none is attached. reportCollision posts delivery to the main
 * looper, which sends to the current listener or queues the event. onListen stores the new sink
 * and drains the queue into it, and onCancel detaches it.
 */
package app.telecom

import events.EventSink
import events.EventStreamHandler

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.ConcurrentLinkedQueue

object TelecomCollisionBridge : EventStreamHandler {
    private const val TAG = "TelecomCollisionBridge"

    private val pendingEvents = ConcurrentLinkedQueue<Map<String, Any?>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var listener: EventSink? = null

    @JvmStatic
    fun reportCollision(channel: String, source: String) {
        // Blank channels are dropped without logging.
        if (channel.isBlank()) return
        val event = mapOf<String, Any?>(
            "type" to "cellular_collision",
            "channel" to channel,
            "source" to source,
            "timestamp" to System.currentTimeMillis()
        )
        // Delivery runs later on the main looper, after this method has logged and returned.
        mainHandler.post {
            val current = listener
            if (current != null) {
                current.send(event)
            } else {
                pendingEvents.add(event)
            }
        }
        Log.w(TAG, "Cellular collision channel=$channel source=$source")
    }

    override fun onListen(events: EventSink) {
        listener = events
        // Deliver events that arrived while nobody was listening
        while (true) {
            val pending = pendingEvents.poll() ?: break
            events.send(pending)
        }
    }

    override fun onCancel() {
        listener = null
    }
}
