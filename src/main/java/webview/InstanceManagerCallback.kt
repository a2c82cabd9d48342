package webview

import app.support.PluginSupport
import io.flutter.plugin.common.BasicMessageChannel

/** Selector 0 removeStrongReference(identifier), 1 clear(); replies listOf(null) or the error. */
class InstanceManagerCallback(
    private val api: InstanceManagerApi,
    private val selector: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val wrapped: List<Any?> = try {
            when (selector) {
                0 -> api.removeStrongReference(((message as List<*>)[0] as Number).toLong())
                1 -> api.clear()
                else -> throw IllegalArgumentException("Unknown selector $selector")
            }
            listOf(null)
        } catch (e: Throwable) {
            PluginSupport.wrapError(e)
        }
        reply.reply(wrapped)
    }
}
