/*
 * A shared codec, built once, on first access to lazyCodec's value.
 */
package webview

import codec.DefaultCodec
import io.flutter.plugin.common.MessageCodec

object InstanceManagerCodec {
    val lazyCodec: Lazy<MessageCodec<*>> = lazy { DefaultCodec(0) }
}
