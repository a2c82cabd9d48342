// Stand-in for Flutter's EventChannel: the Dart side sends MethodCall("listen") / MethodCall("cancel");
// each event goes back to the Dart side of the channel as it is.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event, null)
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            messenger.send(name, listOf(errorCode, errorMessage, errorDetails), null)
                        override fun endOfStream() = messenger.send(name, null, null)
                    })
                    "cancel" -> it.onCancel(call.arguments)
                }
                // Any method, even an unknown one or a cancel with no active stream, gets success
                // here; Flutter replies notImplemented or an error.
                reply.reply(listOf(null))
            }
        })
    }
}
