package webview

import app.support.PluginSupport
import io.flutter.plugin.common.BasicMessageChannel

/** Selector 0 removeStrongReference(identifier), 1 clear(); replies listOf(null) or the error. */
class InstanceManagerCallback(
    private val api: InstanceManagerApi,
    private val selector: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = replyWith(reply) {
        when (selector) {
            0 -> api.removeStrongReference(((message as List<*>)[0] as Number).toLong())
            1 -> api.clear()
            else -> throw IllegalArgumentException("Unknown selector $selector")
        }
    }
}

/** Replies listOf(what [call] gives, null for Unit), or PluginSupport.wrapError of what it throws. */
internal fun replyWith(reply: BasicMessageChannel.Reply<Any?>, call: () -> Any?) {
    reply.reply(
        try {
            listOf(call().takeIf { it != Unit })
        } catch (e: Throwable) {
            PluginSupport.wrapError(e)
        }
    )
}
