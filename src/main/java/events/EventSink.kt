/*
 * Wraps Flutter's EventChannel sink; send delivers each event as a success.
 */
package events

import io.flutter.plugin.common.EventChannel

class EventSink(private val sink: EventChannel.EventSink) {
    fun send(event: Any?) = sink.success(event)
}
