/*
 * Handles each broadcast with one of several behaviours, chosen by the from code given at
 * construction and applied to target. The behaviours close a web view screen, release a service
 * holder, deliver a retrieved SMS or its timeout to a pending Flutter result, or launch the SMS
 * consent screen. Others pass install state updates to registered listeners or end an incoming
 * call screen. Each branch casts target without checking, so target must hold the type that its
 * branch expects. The SMS branches clear the pending result after replying, so a later broadcast
 * finds nothing to answer.
 */
package messaging.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.play.core.install.zza
import com.ixdefen.umeeta.call_notification.ui.IncomingCallActivity
import consent.ConsentSmsListener
import install.InstallStateRegistry
import io.flutter.plugins.urllauncher.WebViewActivity
import listeners.InstallStateListener
import retriever.SmsListenerHolder
import service.ServiceHolder

// "from" selects which receiver behaviour runs; target holds the object it acts on.
class MultiplexReceiver(val from: Int) : BroadcastReceiver() {
  /**
   * Left unset by the primary constructor, so any branch that reads it before it is assigned
   * throws UninitializedPropertyAccessException.
   */
  lateinit var target: Any
  constructor(from: Int, target: Any) : this(from) {
    this.target = target
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    when (from) {
      1 -> {
        // Only the exact action "close action" finishes the screen. Every other action is ignored.
        if ("close action" == intent!!.action) {
          (target as WebViewActivity).finish()
        }
      }

      // Releases the holder for every broadcast, whatever its action.
      2 -> (target as ServiceHolder).release()
      3 -> if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
        val extras = intent!!.extras
        val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS)
        val statusCode = (smsRetrieverStatus as Status).statusCode
        // Only SUCCESS and TIMEOUT are handled. Any other status code leaves the pending result
        // untouched.
        when (statusCode) {
          CommonStatusCodes.SUCCESS -> {
            val message = extras!!.get(SmsRetriever.EXTRA_SMS_MESSAGE)
            message?.let {
              val requestState = (target as SmsListenerHolder).requestState
              // Replies with the message text, then clears pendingResult so that a repeated
              // broadcast sends nothing.
              requestState.pendingResult?.success(it as String)
              requestState.pendingResult = null
            }
          }

          CommonStatusCodes.TIMEOUT -> {
            try {
              val requestState = (target as SmsListenerHolder).requestState
              // Reports the timeout as error code "408". Any exception here, including a failed
              // cast of target, is swallowed.
              requestState.pendingResult?.error("408", "Timeout exception", null)
              requestState.pendingResult = null
            } catch (e: Exception) {
            }
          }
        }
      }

      4 -> if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
        val extras = intent!!.extras
        val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS)
        val statusCode = (smsRetrieverStatus as Status).statusCode
        when (statusCode) {
          CommonStatusCodes.SUCCESS -> {
            // A missing consent intent does nothing. Otherwise the consent screen's outcome comes
            // back through the activity result under request code 2.
            val consentIntent = extras!!.getParcelable<Intent?>(SmsRetriever.EXTRA_CONSENT_INTENT)
            if (consentIntent != null) {
              (target as ConsentSmsListener).let {
                // request code 2 for the SMS consent screen
                it.requestState.activity?.startActivityForResult(consentIntent, 2)
              }
            }
          }

          CommonStatusCodes.TIMEOUT -> {
            try {
              val requestState = (target as ConsentSmsListener).requestState
              // Same timeout handling as the plain SMS branch: error "408", then clear the pending
              // result.
              requestState.pendingResult?.error("408", "Timeout exception", null)
              requestState.pendingResult = null
            } catch (e: Exception) {
            }
          }
        }
      }



      0 -> {
        val registry = target as InstallStateRegistry
        // Stops at broadcasts that name a different package, so listeners only see updates for
        // this app.
        if (context!!.packageName != intent!!.getStringExtra("package.name")) {
          registry.logger.log("ListenerRegistryBroadcastReceiver received broadcast for third party app: %s", intent.getStringExtra("package.name"))
          return
        }

        registry.logger.log("List of extras in received intent:")
        for (key in intent.extras!!.keySet()) {
          registry.logger.log("Key: %s; value: %s", key, intent.extras!![key])
        }

        registry.logger.log("List of extras in received intent needed by fromUpdateIntent:")
        registry.logger.log("Key: %s; value: %s", "install.status", intent.getIntExtra("install.status", 0))
        registry.logger.log("Key: %s; value: %s", "error.code", intent.getIntExtra("error.code", 0))

        // Every missing numeric extra defaults to 0, so a bare intent yields a state with zero
        // bytes, status 0 and error code 0.
        val state = zza(
          intent.getLongExtra("bytes.downloaded", 0),
          intent.getLongExtra("total.bytes.to.download", 0),
          intent.getStringExtra("package.name"),
          intent.getIntExtra("install.status", 0),
          intent.getIntExtra("error.code", 0)
        )

        registry.logger.log("ListenerRegistryBroadcastReceiver.onReceive: %s", state)
        synchronized(registry) {
          // Iterates over a copy of the listener set taken under the registry lock. A listener
          // that registers or unregisters inside onStateUpdate therefore cannot disturb this loop.
          val iterator: Iterator<InstallStateListener> = HashSet(registry.listeners).iterator()

          while (iterator.hasNext()) {
            val listener = iterator.next()
            listener.onStateUpdate(state)
          }
        }
      }
      else -> {
        // Every from value outside 0 to 4 treats target as the incoming call screen.
        val activity = target as IncomingCallActivity
        if (intent?.action == "com.ixdefen.umeeta.call_notification.action.CALL_ENDED") {
          val endedRoomId = intent!!.getStringExtra("roomId")
          // A missing or empty roomId ends whichever call is shown, while a non-empty one must
          // match. For example, roomId "a" while showing "b" is ignored.
          val shouldEnd = endedRoomId == null || endedRoomId.isEmpty() || endedRoomId == activity.roomId
          if (shouldEnd) {
            Log.d("IncomingCallActivity", "Call ended broadcast received for roomId=$endedRoomId (current=${activity.roomId}) - finishing activity")
            activity.endCall()
          } else {
            Log.d("IncomingCallActivity", "Call ended broadcast received for different roomId=$endedRoomId (current=${activity.roomId}) - ignoring")
          }
        }
      }
    }
  }
}
