package app.calldecline

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject
import ringing.CallRingingTask

object CallRingingApiHelper {

    /** Base address of the calling backend, read by both POSTs. */
    var baseUrl = "https://socket.callservice.example"

    /**
     * Reads the auth token from the Flutter `SharedPreferences`
     * (name=`FlutterSharedPreferences`, key prefix=`flutter.`), trying
     * `flutter.access_token`, then `flutter.token`, then `token`.
     */
    fun getToken(context: Context): String? {
        return try {
            val raw = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // Priority order; the first key holding a non-blank value wins.
            val candidates = arrayOf("flutter.access_token", "flutter.token", "token")
            for (key in candidates) {
                val v = raw.getString(key, null)
                // A value that is blank or only quotes becomes null, so the loop goes on to the
                // next key instead of returning.
                if (v != null) return trimQuotes(v) ?: continue
            }
            null
        } catch (e: Exception) {
            Log.e("CallRingingApiHelper", "Error reading token: ${e.message}")
            null
        }
    }

    fun trimQuotes(s: String): String? {
        // Strips one leading and one trailing quote after trimming, e.g. `  "abc" ` gives abc, and
        // `""` gives null.
        val trimmed = s.trim().removePrefix("\"").removeSuffix("\"")
        return trimmed.takeIf { it.isNotBlank() }
    }

    /** Channel names we have already fired a `notifyCallRinging` for, with timestamp. */
    val lastRingTimes = ConcurrentHashMap<String, Long>()

    /** Single-thread executor for the HTTP calls. */
    val executor = Executors.newSingleThreadExecutor()

    /**
     * Fires `/api/update-call-ringing` in the background. Debounced
     * per-channel (5 s).
     *
     * Agent check: if the role stored in SharedPrefs is not the agent
     * role, do nothing.
     */
    fun notifyCallRinging(context: Context, channelName: String, explicitAgentId: String?) {
        if (channelName.isBlank()) {
            Log.w("CallRingingApiHelper", "notifyCallRinging skipped — empty channel")
            return
        }

        // 1) Agent gate — role "0" is the agent role.
        val isAgent = try {
            val p = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            (p.getString("flutter.user_role", null)?.let(::trimQuotes)
                ?: p.getString("flutter.role", null)?.let(::trimQuotes)) == "0"
        } catch (e: Exception) {
            Log.w("CallRingingApiHelper", "isAgentRole check failed: ${e.message}")
            // A failed prefs read counts as not an agent, so nothing is sent.
            false
        }
        if (!isAgent) {
            Log.d("CallRingingApiHelper", "notifyCallRinging skipped — not agent role")
            return
        }

        val now = System.currentTimeMillis()
        val prev = lastRingTimes[channelName]
        // With a 5 s window, a previous call at 1000 ms blocks calls up to 5999 ms, and a call at
        // 6000 ms fires.
        if (prev != null && now - prev < 5_000L) {
            Log.d("CallRingingApiHelper", "notifyCallRinging deduped for channel=$channelName")
            return
        }
        // Recorded before the agent id lookup and before the task runs, so a repeat within the
        // window is skipped even while the POST is still pending.
        lastRingTimes[channelName] = now

        // 2) Resolve the agent id. Prefer the explicit caller-supplied value,
        //    fall back to the prefs cache.
        val agentId = explicitAgentId?.let(::trimQuotes) ?: run {
            try {
                val p = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                p.getString("flutter.user_id", null)?.let(::trimQuotes)
                    ?: p.getString("flutter.id", null)?.let(::trimQuotes)
                    ?: p.getString("id", null)?.let(::trimQuotes)
            } catch (e: Exception) {
                Log.e("CallRingingApiHelper", "Error reading agent id: ${e.message}")
                null
            }
        }
        if (agentId.isNullOrEmpty()) {
            Log.e("CallRingingApiHelper", "notifyCallRinging skipped — no agent_id")
            // Reset the dedupe entry so a later call can still fire
            lastRingTimes.remove(channelName, now)
            return
        }

        Log.d(
            "CallRingingApiHelper",
            "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"
        )
        Log.d("CallRingingApiHelper", "📞 notifyCallRinging() - NATIVE API CALL")
        Log.d("CallRingingApiHelper", "   channel_name: $channelName")
        Log.d("CallRingingApiHelper", "   agent_id: $agentId")

        // The single thread runs tasks one at a time in submit order; now is passed along with the
        // channel.
        executor.execute(CallRingingTask(context, channelName, now, agentId))
    }

    /**
     * Single POST to `/api/update-call-ringing`. Returns the HTTP code, response
     * body, and a `success` flag.
     */
    fun postCallRinging(
        payload: JSONObject,
        token: String?,
        path: String = "/api/update-call-ringing",
    ): EndpointResult {
        var conn: HttpURLConnection? = null
        return try {
            val endpoint = "$baseUrl$path"
            Log.d("CallRingingApiHelper", "   📤 POST $endpoint body=$payload")
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
            }
            OutputStreamWriter(conn!!.outputStream).use { os ->
                os.write(payload.toString())
                os.flush()
            }
            val code = conn!!.responseCode
            val body = try {
                // For error status codes inputStream throws, so the body is read from errorStream
                // instead.
                BufferedReader(InputStreamReader(conn!!.inputStream, Charsets.UTF_8)).use { it.readText() }
            } catch (e: Exception) {
                conn!!.errorStream?.let { err ->
                    BufferedReader(InputStreamReader(err, Charsets.UTF_8)).use { br -> br.readText() }
                } ?: "No response body"
            }
            EndpointResult(
                code = code,
                body = body,
                success = code == 200 || code == 201,
            )
        } catch (e: Exception) {
            // Code -1 means no HTTP status was obtained, for example when connecting or writing
            // failed.
            EndpointResult(false, -1, "${e.javaClass.simpleName}: ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }
}
