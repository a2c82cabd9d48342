// Stand-in for the Flutter engine's DartExecutor (a host program, not rebuilt here). It joins the Android end of
// every channel to the Dart end, which a test or the start example plays: objects pass as they are.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val androidHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) androidHandlers.remove(channel) else androidHandlers[channel] = handler
    }

    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        val handler = dartHandlers[channel]
        if (handler == null) callback?.reply(null) else handler.onMessage(message, callback ?: BinaryMessenger.BinaryReply {})
    }

    /** The Dart side's handler of [channel], reached by [send]. */
    fun setDartHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Sends from the Dart side to the Android handler of [channel]; no handler answers null. */
    fun sendFromDart(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply) {
        val handler = androidHandlers[channel]
        if (handler == null) callback.reply(null) else handler.onMessage(message, callback)
    }
}
