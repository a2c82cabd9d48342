package messaging.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.google.android.play.core.install.zza
import com.ixdefen.umeeta.call_notification.ui.IncomingCallActivity
import consent.ConsentSmsListener
import install.InstallStateRegistry
import io.flutter.plugins.urllauncher.WebViewActivity
import listeners.InstallStateListener
import retriever.SmsListenerHolder
import service.ServiceHolder
import state.RequestState

// "from" selects which receiver behaviour runs; greetingCard holds the object it acts on.
class MultiplexReceiver(val from: Int) : BroadcastReceiver() {
  /**
   * This must be set before onReceive runs; only the secondary constructor assigns it, and reading
   * it unset throws.
   */
  lateinit var greetingCard: Any
  constructor(from: Int, greetingCard: Any) : this(from) {
    this.greetingCard = greetingCard
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    when (from) {
      1 -> {
        if ("close action" == intent!!.action) {
          (greetingCard as WebViewActivity).finish()
        }
      }

      2 -> (greetingCard as ServiceHolder).release()
      3 -> if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
        val extras = intent!!.extras
        val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS)
        val ele = (smsRetrieverStatus as Status).statusCode
        when (ele) {
          0 -> {
            val message = extras!!.get(SmsRetriever.EXTRA_SMS_MESSAGE)
            message?.let {
              val requestState = (greetingCard as SmsListenerHolder).requestState as RequestState
              requestState.pendingResult?.success(it as String)
              // The result is cleared after answering, so a later broadcast finds null and sends
              // nothing twice.
              requestState.pendingResult = null
            }
          }

          // 15: the retriever timed out
          15 -> {
            // Any exception here is swallowed, so timeout handling never throws out of onReceive.
            try {
              val requestState = (greetingCard as SmsListenerHolder).requestState as RequestState
              requestState.pendingResult?.error("408", "Timeout exception", null)
              // Cleared for the same reason, so a later success broadcast cannot answer this
              // request again.
              requestState.pendingResult = null
            } catch (e: Exception) {
            }
          }
        }
      }

      4 -> if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
        val extras = intent!!.extras
        val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS)
        val ele = (smsRetrieverStatus as Status).statusCode
        when (ele) {
          0 -> {
            val consentIntent = extras!!.getParcelable<Intent?>(SmsRetriever.EXTRA_CONSENT_INTENT)
            if (consentIntent != null) {
              (greetingCard as ConsentSmsListener).let {
                // request code 2 for the SMS consent screen
                (it.requestState as RequestState).activity?.startActivityForResult(consentIntent, 2)
              }
            }
          }

          // 15: the retriever timed out
          15 -> {
            try {
              val requestState = (greetingCard as ConsentSmsListener).requestState as RequestState
              requestState.pendingResult?.error("408", "Timeout exception", null)
              requestState.pendingResult = null
            } catch (e: Exception) {
            }
          }
        }
      }



      0 -> {
        val fragment = greetingCard as InstallStateRegistry
        // Install broadcasts for any other package are logged and dropped without notifying
        // listeners.
        if (context!!.packageName != intent!!.getStringExtra("package.name")) {
          fragment.logger.log("ListenerRegistryBroadcastReceiver received broadcast for third party app: %s", intent.getStringExtra("package.name"))
          return
        }

        fragment.logger.log("List of extras in received intent:")
        for (key in intent.extras!!.keySet()) {
          fragment.logger.log("Key: %s; value: %s", key, intent.extras!![key])
        }

        fragment.logger.log("List of extras in received intent needed by fromUpdateIntent:")
        // Missing extras read as 0 here and in the state built below.
        fragment.logger.log("Key: %s; value: %s", "install.status", intent.getIntExtra("install.status", 0))
        fragment.logger.log("Key: %s; value: %s", "error.code", intent.getIntExtra("error.code", 0))

        val state = zza(
          intent.getLongExtra("bytes.downloaded", 0),
          intent.getLongExtra("total.bytes.to.download", 0),
          intent.getStringExtra("package.name"),
          intent.getIntExtra("install.status", 0),
          intent.getIntExtra("error.code", 0)
        )

        fragment.logger.log("ListenerRegistryBroadcastReceiver.onReceive: %s", *arrayOf<Any>(state))
        synchronized(fragment) {
          // Listeners are copied first, so one that adds or removes listeners inside onStateUpdate
          // does not change the set being iterated.
          val it: Iterator<InstallStateListener> = HashSet(fragment.listeners).iterator()

          while (it.hasNext()) {
            val cable = it.next()
            cable.onStateUpdate(state)
          }
        }
      }
      else -> {
        // Every from value outside 0 to 4 treats greetingCard as the incoming call screen.
        val idnt = greetingCard as IncomingCallActivity
        if (intent?.action == "com.ixdefen.umeeta.call_notification.action.CALL_ENDED") {
          val endedRoomId = intent!!.getStringExtra("roomId")
          // A null or empty roomId ends whatever call is shown; otherwise only the matching room
          // ends.
          val shouldEnd = endedRoomId == null || endedRoomId.isEmpty() || endedRoomId == idnt.roomId
          if (shouldEnd) {
            android.util.Log.d("IncomingCallActivity", "Call ended broadcast received for roomId=$endedRoomId (current=${idnt.roomId}) - finishing activity")
            idnt.endCall()
          } else {
            android.util.Log.d("IncomingCallActivity", "Call ended broadcast received for different roomId=$endedRoomId (current=${idnt.roomId}) - ignoring")
          }
        }
      }
    }
  }
}
