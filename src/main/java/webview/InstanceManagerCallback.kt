package webview

import app.support.PluginSupport
import io.flutter.plugin.common.BasicMessageChannel

/** Selector 0 removes the strong reference of [id], 1 clears every instance; replies [null] or the error. */
class InstanceManagerCallback(val api: InstanceManagerApi, val selector: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        reply.reply(
            try {
                if (selector == 0) api.removeStrongReference(((message as List<*>)[0] as Number).toLong()) else api.clear()
                listOf(null)
            } catch (e: Throwable) {
                PluginSupport.wrapError(e)
            }
        )
    }
}
