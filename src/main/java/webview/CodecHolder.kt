package webview

import codec.DefaultCodec
import io.flutter.plugin.common.MessageCodec

/** Holds an api's codec, built on first use. */
class CodecHolder(kind: Int) {
    private val codec by lazy { DefaultCodec(kind) }

    fun codec(): MessageCodec<Any?> = codec
}
