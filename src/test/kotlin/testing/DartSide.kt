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

/** Calls [method] on [channel] as the Dart side does, then runs the main looper so posted replies arrive. */
fun FlutterEngine.call(channel: String, method: String, args: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    dartExecutor.sendFromDart(channel, MethodCall(method, args)) { reply.received = true; reply.value = it }
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}
