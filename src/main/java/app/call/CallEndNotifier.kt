package app.call

import android.util.Log
import app.calldecline.CallRingingApiHelper
import com.fc.milanova.OngoingCallForegroundService
import org.json.JSONObject

/**
 * kind 0: the two-hour safety timeout, which stops the service. kind 1: tells the backend that the
 * call ended (run on its own thread).
 */
class CallEndNotifier(val service: OngoingCallForegroundService, val kind: Int) : Runnable {

    override fun run() {
        if (kind == 0) {
            Log.w("OngoingCallFG", "Safety timeout reached — stopping service")
            service.stopCallForeground()
            return
        }
        val json = JSONObject()
            .put("channel_name", service.channelName)
            .put("caller_id", service.callerId)
            .put("receiver_id", service.receiverId)
            .put("call_type", service.callType)
        val result = CallRingingApiHelper.postCallRinging(json, service.authToken, "/api/end-call")
        Log.d("OngoingCallFG", "End-call POST: code=${result.code} success=${result.success} body=${result.body}")
    }
}
