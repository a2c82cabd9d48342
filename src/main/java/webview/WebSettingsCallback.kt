package webview

import android.webkit.WebSettings
import app.support.PluginSupport
import io.flutter.plugin.common.BasicMessageChannel

/** Runs the WebSettingsApi method that [selector] names on [settings, value] and replies [result] or the error. */
class WebSettingsCallback(val api: WebSettingsApi, val selector: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        reply.reply(
            try {
                val args = message as List<*>
                val settings = args[0] as WebSettings
                val value = args.getOrNull(1)
                val result: Any? = when (selector) {
                    0 -> api.setDomStorageEnabled(settings, value as Boolean)
                    1 -> api.setJavaScriptEnabled(settings, value as Boolean)
                    2 -> api.setUserAgentString(settings, value as String?)
                    3 -> api.setMediaPlaybackRequiresUserGesture(settings, value as Boolean)
                    4 -> api.setSupportZoom(settings, value as Boolean)
                    5 -> api.setLoadWithOverviewMode(settings, value as Boolean)
                    6 -> api.setUseWideViewPort(settings, value as Boolean)
                    7 -> api.setDisplayZoomControls(settings, value as Boolean)
                    8 -> api.setBuiltInZoomControls(settings, value as Boolean)
                    9 -> api.setAllowFileAccess(settings, value as Boolean)
                    10 -> api.setAllowContentAccess(settings, value as Boolean)
                    11 -> api.setGeolocationEnabled(settings, value as Boolean)
                    12 -> api.setTextZoom(settings, (value as Number).toLong())
                    13 -> api.getUserAgentString(settings)
                    14 -> api.setMixedContentMode(settings, (value as Number).toLong())
                    15 -> api.setJavaScriptCanOpenWindowsAutomatically(settings, value as Boolean)
                    else -> api.setSupportMultipleWindows(settings, value as Boolean)
                }
                listOf(result.takeUnless { it == Unit })
            } catch (e: Throwable) {
                PluginSupport.wrapError(e)
            }
        )
    }
}
