package testing

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.robolectric.Shadows.shadowOf

/** What the Dart side received: listOf(value) success, listOf(code, message, details) error, null notImplemented. */
class Reply {
    var received = false
    var value: Any? = null
}

/**
 * Calls [method] on [channel] as the Dart side does, then runs the main looper until the reply arrives (Play services
 * answers from its own thread) or two seconds pass.
 */
fun FlutterEngine.call(channel: String, method: String, args: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    dartExecutor.sendFromDart(channel, MethodCall(method, args)) { reply.received = true; reply.value = it }
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (reply.received) return reply
        Thread.sleep(10)
    }
    return reply
}
