package webview

import codec.DefaultCodec
import io.flutter.plugin.common.MessageCodec

/** The one codec that the WebView channel sets share, made on first use. */
object InstanceManagerCodec {
    val lazyCodec: Lazy<DefaultCodec> = lazy { DefaultCodec(0) }

    fun codec(): MessageCodec<Any?> = lazyCodec.value
}
