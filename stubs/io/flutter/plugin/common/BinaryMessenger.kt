// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program, not rebuilt here).
// Messages pass as plain objects, with no byte encoding.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    /** Sets (or, with null, clears) the Android-side handler of [channel]. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    /** Sends from Android to the Dart side of [channel]. */
    fun send(channel: String, message: Any?, callback: BinaryReply?)
}
