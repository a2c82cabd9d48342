/*
 * Decodes one channel message into an HttpAuthHandler call. The handler is the first argument and,
 * for proceed, the credentials follow; replyWith wraps the result or the error.
 */
package webview

import android.webkit.HttpAuthHandler
import io.flutter.plugin.common.BasicMessageChannel

/** Runs the HttpAuthHandler method [selector] names; replies listOf(result) or the error. */
class HttpAuthHandlerCallback(
    private val api: HttpAuthHandlerApi,
    private val selector: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = replyWith(reply) {
        val args = message as List<*>
        val handler = args[0] as HttpAuthHandler
        when (selector) {
            0 -> api.useHttpAuthUsernamePassword(handler)
            1 -> api.cancel(handler)
            // Only proceed reads args[1] and args[2]; a shorter list throws here, and replyWith
            // sends that error as the reply.
            2 -> api.proceed(handler, args[1] as String, args[2] as String)
            else -> throw IllegalArgumentException("Unknown selector $selector")
        }
    }
}
