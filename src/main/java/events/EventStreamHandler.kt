package events

import io.flutter.plugin.common.EventChannel

/**
 * Flutter's EventChannel.StreamHandler with the arguments dropped and the sink wrapped in EventSink.
 */
interface EventStreamHandler : EventChannel.StreamHandler {
    fun onListen(events: EventSink)

    fun onCancel()

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) = onListen(EventSink(events))

    override fun onCancel(arguments: Any?) = onCancel()
}
