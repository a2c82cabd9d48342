package webview

import android.webkit.HttpAuthHandler
import app.support.PluginSupport
import io.flutter.plugin.common.BasicMessageChannel

/** Runs the HttpAuthHandlerApi method that [selector] names and replies [result] or the error. */
class HttpAuthHandlerCallback(val api: HttpAuthHandlerApi, val selector: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        reply.reply(
            try {
                val args = message as List<*>
                val handler = args[0] as HttpAuthHandler
                val result: Any? = when (selector) {
                    0 -> api.useHttpAuthUsernamePassword(handler)
                    1 -> api.cancel(handler)
                    else -> api.proceed(handler, args[1] as String, args[2] as String)
                }
                listOf(result.takeUnless { it == Unit })
            } catch (e: Throwable) {
                PluginSupport.wrapError(e)
            }
        )
    }
}
