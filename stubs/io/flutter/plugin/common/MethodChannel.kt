// Stand-in for Flutter's MethodChannel. A reply reaches the Dart side as listOf(value) for success,
// listOf(code, message, details) for an error and null for notImplemented (the envelopes of the real codec, unencoded).
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(listOf(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }
}
