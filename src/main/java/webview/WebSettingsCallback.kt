/*
 * Turns one channel message into the WebSettingsApi call that the selector, fixed at construction,
 * picks. args[0] is the WebSettings instance and args[1], when used, is the new value. Every
 * selector sets one property except 13, which reads the user agent. replyWith sends
 * listOf(result), with null for Unit, or the wrapped error.
 */
package webview

import android.webkit.WebSettings
import io.flutter.plugin.common.BasicMessageChannel

/** Runs the WebSettings method [selector] names with the message's arguments; replies listOf(result) or the error. */
class WebSettingsCallback(
    private val api: WebSettingsApi,
    private val selector: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = replyWith(reply) {
        val args = message as List<*>
        // A message that is not a list, or whose first item is not WebSettings, throws inside
        // replyWith and so becomes an error reply.
        val settings = args[0] as WebSettings
        when (selector) {
            0 -> api.setDomStorageEnabled(settings, args[1] as Boolean)
            1 -> api.setJavaScriptEnabled(settings, args[1] as Boolean)
            2 -> api.setUserAgentString(settings, args[1] as String?)
            3 -> api.setMediaPlaybackRequiresUserGesture(settings, args[1] as Boolean)
            4 -> api.setSupportZoom(settings, args[1] as Boolean)
            5 -> api.setLoadWithOverviewMode(settings, args[1] as Boolean)
            6 -> api.setUseWideViewPort(settings, args[1] as Boolean)
            7 -> api.setDisplayZoomControls(settings, args[1] as Boolean)
            8 -> api.setBuiltInZoomControls(settings, args[1] as Boolean)
            9 -> api.setAllowFileAccess(settings, args[1] as Boolean)
            10 -> api.setAllowContentAccess(settings, args[1] as Boolean)
            11 -> api.setGeolocationEnabled(settings, args[1] as Boolean)
            // Channel numbers can arrive as Int or Long depending on size, so they are read
            // through Number; for example 120 as an Int gives 120L.
            12 -> api.setTextZoom(settings, (args[1] as Number).toLong())
            13 -> api.getUserAgentString(settings)
            14 -> api.setMixedContentMode(settings, (args[1] as Number).toLong())
            15 -> api.setJavaScriptCanOpenWindowsAutomatically(settings, args[1] as Boolean)
            16 -> api.setSupportMultipleWindows(settings, args[1] as Boolean)
            else -> throw IllegalArgumentException("Unknown selector $selector")
        }
    }
}
