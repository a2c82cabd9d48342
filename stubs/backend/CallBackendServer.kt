// Stands in for the calling backend (https://socket.callservice.example, an outside server): a small
// working replacement on 127.0.0.1 for the two POSTs the app makes. Point
// CallRingingApiHelper.baseUrl at "http://127.0.0.1:<port>" to use it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class CallBackendServer {
    /** One request as received: headers are looked up without regard to case. */
    data class Request(val path: String, val headers: Map<String, String>, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val states = ConcurrentHashMap<String, Map<String, Any?>>()
    private var server: HttpServer? = null

    /** Starts on a free port of 127.0.0.1 and returns that port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/api/update-call-ringing") { handle(it, "ringing") }
        s.createContext("/api/end-call") { handle(it, "ended") }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun state(channel: String): Map<String, Any?>? = states[channel]

    private fun handle(ex: HttpExchange, status: String) {
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val headers = sortedMapOf<String, String>(String.CASE_INSENSITIVE_ORDER)
        ex.requestHeaders.forEach { (k, v) -> headers[k] = v.firstOrNull() ?: "" }
        requests.add(Request(ex.requestURI.path, headers, body))
        val auth = headers["Authorization"] ?: ""
        val json = runCatching { JSONObject(body) }.getOrNull()
        val channel = json?.optString("channel_name").orEmpty()
        val (code, reply) = when {
            ex.requestMethod != "POST" -> 405 to JSONObject().put("error", "method not allowed")
            !auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank() ->
                401 to JSONObject().put("error", "unauthorized")
            channel.isEmpty() -> 400 to JSONObject().put("error", "channel_name is required")
            else -> {
                val next = LinkedHashMap(states[channel] ?: emptyMap())
                json!!.keys().forEach { next[it] = json.get(it) }
                next["status"] = status
                states[channel] = next
                200 to JSONObject(next as Map<*, *>)
            }
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
