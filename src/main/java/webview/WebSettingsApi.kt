package webview

import android.webkit.WebSettings

/** The WebSettings calls of the Dart side, one method a channel. */
open class WebSettingsApi {
    val codecHolder = InstanceManagerCodec

    open fun setDomStorageEnabled(settings: WebSettings, flag: Boolean) { settings.domStorageEnabled = flag }
    open fun setJavaScriptEnabled(settings: WebSettings, flag: Boolean) { settings.javaScriptEnabled = flag }
    open fun setUserAgentString(settings: WebSettings, userAgent: String?) { settings.userAgentString = userAgent }
    open fun setMediaPlaybackRequiresUserGesture(settings: WebSettings, require: Boolean) {
        settings.mediaPlaybackRequiresUserGesture = require
    }
    open fun setSupportZoom(settings: WebSettings, support: Boolean) = settings.setSupportZoom(support)
    open fun setLoadWithOverviewMode(settings: WebSettings, overview: Boolean) { settings.loadWithOverviewMode = overview }
    open fun setUseWideViewPort(settings: WebSettings, use: Boolean) { settings.useWideViewPort = use }
    open fun setDisplayZoomControls(settings: WebSettings, enabled: Boolean) { settings.displayZoomControls = enabled }
    open fun setBuiltInZoomControls(settings: WebSettings, enabled: Boolean) { settings.builtInZoomControls = enabled }
    open fun setAllowFileAccess(settings: WebSettings, enabled: Boolean) { settings.allowFileAccess = enabled }
    open fun setAllowContentAccess(settings: WebSettings, enabled: Boolean) { settings.allowContentAccess = enabled }
    open fun setGeolocationEnabled(settings: WebSettings, enabled: Boolean) = settings.setGeolocationEnabled(enabled)
    open fun setTextZoom(settings: WebSettings, textZoom: Long) { settings.textZoom = textZoom.toInt() }
    open fun getUserAgentString(settings: WebSettings): String = settings.userAgentString
    open fun setMixedContentMode(settings: WebSettings, mode: Long) { settings.mixedContentMode = mode.toInt() }
    open fun setJavaScriptCanOpenWindowsAutomatically(settings: WebSettings, flag: Boolean) {
        settings.javaScriptCanOpenWindowsAutomatically = flag
    }
    open fun setSupportMultipleWindows(settings: WebSettings, support: Boolean) = settings.setSupportMultipleWindows(support)
}
