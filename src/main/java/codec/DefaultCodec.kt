package codec

import io.flutter.plugin.common.MessageCodec

/** The channels' message codec; the engine passes objects as they are, so [kind] only names the variant. */
class DefaultCodec(val kind: Int) : MessageCodec<Any?>
