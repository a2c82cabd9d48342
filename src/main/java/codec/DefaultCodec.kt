package codec

import io.flutter.plugin.common.MessageCodec

/** The codec of a channel set; messages pass through the Flutter stand-in as objects. */
class DefaultCodec(val kind: Int) : MessageCodec<Any?>
