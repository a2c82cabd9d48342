// Stand-in for Flutter's MessageCodec: messages pass through the stand-in engine as objects, so it encodes nothing.
package io.flutter.plugin.common

interface MessageCodec<T>
