/*
 * Forwards each channel call to the matching property or setter on the WebSettings instance passed
 * in, and keeps no state of its own. The Long parameters come from the channel and are narrowed to
 * Int before they are applied.
 */
package webview

import android.webkit.WebSettings

/** The WebSettings channel methods, applied to the settings instance each message names. */
class WebSettingsApi {
    val codecHolder = CodecHolder(3)

    fun setDomStorageEnabled(settings: WebSettings, flag: Boolean) { settings.domStorageEnabled = flag }

    fun setJavaScriptCanOpenWindowsAutomatically(settings: WebSettings, flag: Boolean) {
        settings.javaScriptCanOpenWindowsAutomatically = flag
    }

    fun setSupportMultipleWindows(settings: WebSettings, support: Boolean) = settings.setSupportMultipleWindows(support)

    fun setJavaScriptEnabled(settings: WebSettings, flag: Boolean) { settings.javaScriptEnabled = flag }

    /**
     * WebSettings treats a null or empty user agent as a request for the system default, so
     * getUserAgentString then returns the default again.
     */
    fun setUserAgentString(settings: WebSettings, userAgentString: String?) { settings.userAgentString = userAgentString }

    fun setMediaPlaybackRequiresUserGesture(settings: WebSettings, require: Boolean) {
        settings.mediaPlaybackRequiresUserGesture = require
    }

    fun setSupportZoom(settings: WebSettings, support: Boolean) = settings.setSupportZoom(support)

    fun setLoadWithOverviewMode(settings: WebSettings, overview: Boolean) { settings.loadWithOverviewMode = overview }

    fun setUseWideViewPort(settings: WebSettings, use: Boolean) { settings.useWideViewPort = use }

    /**
     * WebSettings shows these controls only while built-in zoom controls are enabled.
     */
    fun setDisplayZoomControls(settings: WebSettings, enabled: Boolean) { settings.displayZoomControls = enabled }

    fun setBuiltInZoomControls(settings: WebSettings, enabled: Boolean) { settings.builtInZoomControls = enabled }

    fun setAllowFileAccess(settings: WebSettings, enabled: Boolean) { settings.allowFileAccess = enabled }

    fun setAllowContentAccess(settings: WebSettings, enabled: Boolean) { settings.allowContentAccess = enabled }

    fun setGeolocationEnabled(settings: WebSettings, enabled: Boolean) = settings.setGeolocationEnabled(enabled)

    /**
     * textZoom is a percentage; for example 150 draws text at one and a half times its normal
     * size.
     */
    fun setTextZoom(settings: WebSettings, textZoom: Long) { settings.textZoom = textZoom.toInt() }

    fun getUserAgentString(settings: WebSettings): String = settings.userAgentString

    /**
     * Takes the WebSettings MIXED_CONTENT_* constants; for example 0 is
     * MIXED_CONTENT_ALWAYS_ALLOW.
     */
    fun setMixedContentMode(settings: WebSettings, mode: Long) { settings.mixedContentMode = mode.toInt() }
}
