/*
 * Exercises MultiplexReceiver and the SMS receivers by sending broadcasts limited to this app and
 * draining the main looper after each. In these tests MultiplexReceiver is built from an index and
 * a target, and each index pairs with its own kind of target: an install-state registry, a WebView
 * activity to finish, a service holder to unbind, an SMS listener, or a consent listener. SMS
 * intents carry a Status parcelable and optional message text, and Answers records what the
 * pending MethodChannel result was given.
 */
package messaging.receivers

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.fc.milanova.OngoingCallForegroundService
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.google.android.play.core.install.zza
import com.ixdefen.umeeta.call_notification.ui.IncomingCallActivity
import consent.ConsentSmsListener
import install.InstallStateRegistry
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.urllauncher.WebViewActivity
import listeners.InstallStateListener
import model.CallPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import retriever.SmsListenerHolder
import service.ServiceHolder
import state.RequestState

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sms = SmsRetriever.SMS_RETRIEVED_ACTION
    /**
     * Setting the package limits delivery to this app's receivers; idling runs their onReceive
     * before the test asserts.
     */
    private fun send(i: Intent) {
        app.sendBroadcast(i.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun on(r: BroadcastReceiver, action: String) =
        ContextCompat.registerReceiver(app, r, IntentFilter(action), ContextCompat.RECEIVER_EXPORTED)
    // As Play services sends it: the Status parcelable under EXTRA_STATUS.
    private fun sms(code: Int, text: String? = null) =
        Intent(sms).putExtra(SmsRetriever.EXTRA_STATUS, Status(code)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text)

    /**
     * Successes are stored by value and errors by their code alone, so an error shows up as a code
     * string, e.g. "408" after a status-15 SMS.
     */
    class Answers : MethodChannel.Result {
        val got = mutableListOf<Any?>()
        override fun success(result: Any?) { got += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got += errorCode }
        override fun notImplemented() {}
    }

    @Test
    fun smsBroadcastReceiverFindsTheCodeAndLogsStatuses() {
        // With status 0, a five-digit code in the text is found and logged redacted, while a bare
        // seven-digit text gives none; statuses 15 and 13 each log their own line.
        for ((intent, line) in listOf(
            sms(0, "Code 12345 valid 10 min") to "Extracted OTP: [redacted]",
            sms(0, "1234567") to "Extracted OTP: none",
            sms(15) to "Timeout – no SMS received within 5 minutes",
            sms(13) to "Error status: 13",
        )) {
            // Logs are cleared each round so that a line from an earlier intent can't satisfy the
            // check.
            ShadowLog.clear()
            send(intent)
            assertTrue(line, ShadowLog.getLogsForTag("SmsReceiver").any { it.msg == line })
        }
    }

    @Test
    fun installStateReachesEveryListenerForOwnPackageOnly() {
        val registry = InstallStateRegistry()
        val got = mutableListOf<zza>()
        repeat(2) { registry.listeners += InstallStateListener { got += it } }
        on(MultiplexReceiver(0, registry), "install")
        // Another package's state is ignored; for this app's package, each of the two listeners
        // gets one state built from the extras, with error code 0 when none is given.
        send(Intent("install").putExtra("package.name", "other.app").putExtra("install.status", 2))
        assertTrue(got.isEmpty())
        send(Intent("install").putExtra("package.name", app.packageName).putExtra("bytes.downloaded", 5L)
            .putExtra("total.bytes.to.download", 10L).putExtra("install.status", 2))
        assertEquals(2, got.size)
        with(got[0]) { assertEquals(listOf(5L, 10L, app.packageName, 2, 0), listOf(bytesDownloaded, totalBytesToDownload, packageName, installStatus, installErrorCode)) }
    }

    @Test
    fun closeActionFinishesWebViewAndReleaseUnbinds() {
        val web = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        on(MultiplexReceiver(1, web), "close action")
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        // The service is bound first, so releasing through ServiceHolder has a connection to
        // unbind.
        app.bindService(Intent(app, OngoingCallForegroundService::class.java), conn, Context.BIND_AUTO_CREATE)
        on(MultiplexReceiver(2, ServiceHolder(app, conn)), "release")
        send(Intent("close action"))
        assertTrue(web.isFinishing)
        send(Intent("release"))
        assertTrue(shadowOf(app).unboundServiceConnections.contains(conn))
    }

    @Test
    fun smsCodeAnswersThePendingResultOnceOrTimesOut() {
        val answers = Answers()
        val state = RequestState(pendingResult = answers)
        on(MultiplexReceiver(3, SmsListenerHolder(state)), sms)
        // The first code answers and clears the pending result, so the second SMS finds none and
        // adds nothing.
        send(sms(0, "code 1234"))
        send(sms(0, "again"))
        assertEquals(listOf<Any?>("code 1234"), answers.got)
        assertNull(state.pendingResult)
        // Restoring the pending result lets the status-15 SMS answer it with error code 408,
        // clearing it again.
        state.pendingResult = answers
        send(sms(15))
        assertEquals("408", answers.got.last())
        assertNull(state.pendingResult)
    }

    @Test
    fun consentIntentOpensWithRequestCode2OrTimesOut() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = Answers()
        on(MultiplexReceiver(4, ConsentSmsListener(RequestState(activity, answers))), sms)
        val consent = Intent("consent")
        // The consent intent from the SMS extras is started for result, with request code 2, on
        // the activity held in RequestState.
        send(sms(0).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2 to "consent", started.requestCode to started.intent.action)
        send(sms(15))
        assertEquals(listOf<Any?>("408"), answers.got)
    }

    @Test
    fun callEndedFinishesTheScreenOfItsRoomOnly() {
        // Each screen opens for room r1 from a payload Bundle; a CALL_ENDED for another room
        // leaves it open, one for r1 finishes it, and one with no roomId finishes it as well.
        fun screen() = Robolectric.buildActivity(IncomingCallActivity::class.java, Intent(app, IncomingCallActivity::class.java)
            .putExtra("payload", CallPayload("r1", "c1", "call", "7", "Ann", "9", "audio", "", "").toBundle())).setup().get()
        val ended = "com.ixdefen.umeeta.call_notification.action.CALL_ENDED"
        val a = screen()
        send(Intent(ended).putExtra("roomId", "r2"))
        assertFalse(a.isFinishing)
        send(Intent(ended).putExtra("roomId", "r1"))
        assertTrue(a.isFinishing)
        val b = screen()
        send(Intent(ended))
        assertTrue(b.isFinishing)
    }
}
