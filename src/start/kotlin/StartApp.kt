import android.content.Intent
import android.os.Looper
import com.fc.milanova.MainActivity
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity on the Android host (Robolectric) and, acting as the Dart side, calls a method
 * on each channel MainActivity registers and listens on the telecom events channel, printing each reply.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).putExtra("roomId", "room-1").putExtra("callId", "call-1")
            .putExtra("accepted", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        fun send(channel: String, method: String, args: Map<String, Any?>? = null) {
            dart.sendFromDart(channel, MethodCall(method, args)) { println("$channel $method -> $it") }
            shadowOf(Looper.getMainLooper()).idle()
        }
        dart.setDartHandler(activity.telecomEventsChannelName) { event, _ -> println("telecom event: $event") }
        send(activity.telecomEventsChannelName, "listen")
        send(activity.phoneNumberChannelName, "getPhoneNumber")
        send(activity.screenshotChannelName, "enable")
        send(activity.ongoingCallChannelName, "startOngoingCall", mapOf("callerName" to "Ada", "channel" to "room-1"))
        send(activity.batteryOptimizationChannelName, "isIgnoringBatteryOptimizations")
        send(activity.telecomChannelName, "registerPhoneAccount")
        send(activity.telecomChannelName, "getAudioRoutes", mapOf("channel" to "room-1"))
        send(activity.intentExtrasChannelName, "getIntentExtras")
    }
}
