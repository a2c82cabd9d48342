package ringing

import android.content.Context
import android.util.Log
import app.calldecline.CallRingingApiHelper
import org.json.JSONObject

/** Posts one update-call-ringing on the helper's executor; a failed POST frees its dedupe entry. */
class CallRingingTask(
    private val context: Context,
    private val channelName: String,
    private val now: Long,
    private val agentId: String,
) : Runnable {
    override fun run() {
        val json = JSONObject().put("channel_name", channelName).put("agent_id", agentId)
        val result = CallRingingApiHelper.postCallRinging(json, CallRingingApiHelper.getToken(context))
        Log.d("CallRingingApiHelper", "   📥 code=${result.code} success=${result.success} body=${result.body}")
        if (!result.success) {
            // Only this attempt's entry is removed, so a newer ring for the channel is kept.
            CallRingingApiHelper.lastRingTimes.remove(channelName, now)
        }
    }
}
