// Stand-in for Flutter's BasicMessageChannel: messages and replies pass as objects; the codec is kept, not used.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    val codec: MessageCodec<T>,
    @Suppress("UNUSED_PARAMETER") taskQueue: Any?,
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    @Suppress("UNCHECKED_CAST")
    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply -> it.onMessage(message as T?) { r -> reply.reply(r) } }
        })
    }
}
