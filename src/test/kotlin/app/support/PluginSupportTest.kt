/*
 * Exercises the PluginSupport helpers: reading a byte stream to its end, escaping bytes, choosing
 * the closest font, wiring webview_flutter_android Pigeon channels, and building auth components.
 * The channel test registers handlers on a real FlutterEngine's binary messenger and drives them
 * through send, which dispatches a message as if it came from Dart and captures the reply. A
 * successful reply is a one-element list, a failure is [toString, class name, details], and a null
 * api removes the handler so the channel answers null.
 */
package app.support

import android.content.Context
import android.webkit.HttpAuthHandler
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.datastore.preferences.protobuf.ByteString
import auth.AuthComponent
import channel.ByteSource
import components.Component
import components.Dependency
import components.ServiceKey
import font.FontInfo
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboWebSettings
import webview.HttpAuthHandlerApi
import webview.InstanceManagerApi
import webview.WebSettingsApi

@RunWith(RobolectricTestRunner::class)
class PluginSupportTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Channel names are this prefix followed by "Api.method", for example
     * "WebSettings.setTextZoom".
     */
    private val pigeon = "dev.flutter.pigeon.webview_flutter_android."

    private fun FlutterEngine.send(channel: String, message: Any?): Any? {
        // Starts as a non-null marker, so a callback that never ran fails the null checks. answer
        // is read straight after sendFromDart, which relies on the dispatch and the reply
        // happening synchronously.
        var answer: Any? = "no reply"
        dartExecutor.sendFromDart(pigeon + channel, message) { answer = it }
        return answer
    }

    @Test
    fun readAllBytesJoinsShortReadsAcrossChunkBoundaries() {
        // Chunks are 128, 512, 2048, 8192, 16384...: sizes on and beside each boundary.
        for (size in listOf(0, 1, 127, 128, 129, 640, 641, 2688, 2689, 10880, 10881, 30000)) {
            // The cumulative chunk boundaries are 128, 640 (128+512), 2688 (+2048) and 10880
            // (+8192). The sizes sit on each of these and one past it.
            val data = ByteArray(size) { (it * 31 + 7).toByte() }
            var pos = 0
            val source = object : ByteSource {
                override fun read(buf: ByteArray, off: Int, len: Int): Int {
                    if (pos == size) return -1
                    // At most 100 bytes are returned per read, so every chunk has to be filled
                    // from several short reads.
                    val n = minOf(len, 100, size - pos)
                    System.arraycopy(data, pos, buf, off, n)
                    pos += n
                    return n
                }

                // The single-byte read masks to 0..255 and returns -1 at the end, matching the
                // InputStream contract.
                override fun read(): Int = if (pos == size) -1 else data[pos++].toInt() and 0xff
            }
            assertArrayEquals("size $size", data, PluginSupport.readAllBytes(source))
        }
    }

    @Test
    fun escapeBytesEscapesQuotesControlsAndNonPrintables() {
        // Quote, apostrophe and backslash get a backslash. Bytes 7 to 13 become their letter
        // escapes, and printable ASCII (A, space, ~) passes through. Every other byte becomes
        // three octal digits of its unsigned value, so -1 (255) becomes \377 and -128 (128)
        // becomes \200.
        val bytes = byteArrayOf(34, 39, 92, 7, 8, 9, 10, 11, 12, 13, 65, 32, 126, 0, 31, 127, -1, -128)
        val input = ByteString.copyFrom(bytes)
        assertEquals(
            "\\\"\\'\\\\\\a\\b\\t\\n\\v\\f\\rA ~\\000\\037\\177\\377\\200",
            PluginSupport.escapeBytes(input)
        )
    }

    @Test
    fun findBestFontInfoPrefersWeightOverSlantAndTheEarliestOnTies() {
        val regular = FontInfo(400, false)
        val boldUpright = FontInfo(700, false)
        val semiItalic = FontInfo(600, true)
        val fonts = arrayOf(regular, semiItalic, boldUpright)
        // Bold italic wanted: a 700 upright (score 1) beats a 600 italic (score 200).
        assertEquals(boldUpright, PluginSupport.findBestFontInfo(fonts, 3))
        // A regular request matches the 400 upright font exactly.
        assertEquals(regular, PluginSupport.findBestFontInfo(fonts, 0))
        // Regular italic wanted: 400 upright scores 1, 600 italic 400.
        assertEquals(regular, PluginSupport.findBestFontInfo(fonts, 2))
        val twin = FontInfo(400, false)
        // Ties go to the earlier font: twin comes first in the array and is the one expected.
        assertEquals(twin, PluginSupport.findBestFontInfo(arrayOf(twin, regular), 0))
        // An empty array gives null rather than throwing.
        assertNull(PluginSupport.findBestFontInfo(arrayOf(), 1))
    }

    @Test
    fun webViewChannelsReachTheirApiMethodsAndAreClearedWithNullApi() {
        val engine = FlutterEngine(context)
        val messenger = engine.dartExecutor.binaryMessenger
        PluginSupport.setUpWebSettingsMessages(messenger, WebSettingsApi())
        PluginSupport.setUpHttpAuthHandlerMessages(messenger, HttpAuthHandlerApi())
        val instances = InstanceManagerApi()
        PluginSupport.setUpInstanceManagerMessages(messenger, instances)

        // Robolectric's fake settings store each value, so the reader lambdas can check what the
        // handler set.
        val settings = WebView(context).settings as RoboWebSettings
        // Each case holds a method name, a value that differs from the default (checked before
        // sending), and a reader. Integer settings travel as Long, so their readers widen the int.
        val cases = listOf<Triple<String, Any?, (RoboWebSettings) -> Any?>>(
            Triple("setDomStorageEnabled", true, { it.domStorageEnabled }),
            Triple("setJavaScriptCanOpenWindowsAutomatically", true, { it.javaScriptCanOpenWindowsAutomatically }),
            Triple("setSupportMultipleWindows", true, { it.supportMultipleWindows() }),
            Triple("setJavaScriptEnabled", true, { it.javaScriptEnabled }),
            Triple("setUserAgentString", "agent/1", { it.userAgentString }),
            Triple("setMediaPlaybackRequiresUserGesture", false, { it.mediaPlaybackRequiresUserGesture }),
            Triple("setSupportZoom", false, { it.supportZoom() }),
            Triple("setLoadWithOverviewMode", true, { it.loadWithOverviewMode }),
            Triple("setUseWideViewPort", true, { it.useWideViewPort }),
            Triple("setDisplayZoomControls", true, { it.displayZoomControls }),
            Triple("setBuiltInZoomControls", false, { it.builtInZoomControls }),
            Triple("setAllowFileAccess", false, { it.allowFileAccess }),
            Triple("setAllowContentAccess", false, { it.allowContentAccess }),
            Triple("setGeolocationEnabled", true, { it.geolocationEnabled }),
            Triple("setTextZoom", 150L, { it.textZoom.toLong() }),
            Triple("setMixedContentMode", 2L, { it.mixedContentMode.toLong() }),
        )
        for ((method, value, read) in cases) {
            assertNotEquals(method, value, read(settings))
            // The arguments are the settings instance followed by the value. A void method replies
            // [null].
            assertEquals(method, listOf(null), engine.send("WebSettings.$method", listOf(settings, value)))
            assertEquals(method, value, read(settings))
        }
        // A getter replies [value], here the user agent set in the loop.
        assertEquals(listOf("agent/1"), engine.send("WebSettings.getUserAgentString", listOf(settings)))

        val calls = ArrayList<String>()
        // Records each call in order. proceed throws on an empty user name so that the error path
        // can be reached.
        val handler = object : HttpAuthHandler() {
            override fun useHttpAuthUsernamePassword(): Boolean = true
            override fun cancel() { calls.add("cancel") }
            override fun proceed(username: String, password: String) {
                if (username.isEmpty()) throw IllegalStateException("no user")
                calls.add("proceed $username:$password")
            }
        }
        assertEquals(listOf(true), engine.send("HttpAuthHandler.useHttpAuthUsernamePassword", listOf(handler)))
        assertEquals(listOf(null), engine.send("HttpAuthHandler.cancel", listOf(handler)))
        assertEquals(listOf(null), engine.send("HttpAuthHandler.proceed", listOf(handler, "ann", "pw")))
        assertEquals(listOf("cancel", "proceed ann:pw"), calls)
        // A throw in the api method comes back as wrapError's [toString, class name, details].
        val error = engine.send("HttpAuthHandler.proceed", listOf(handler, "", "pw")) as List<*>
        assertEquals(listOf("java.lang.IllegalStateException: no user", "IllegalStateException"), error.take(2))
        // The details string starts with the cause (null here) and then the stack trace.
        assert((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException"))

        // The instance map is seeded with two ids so the test can confirm that removal touches
        // only the one it names.
        instances.instances[1L] = "a"
        instances.instances[2L] = "b"
        assertEquals(listOf(null), engine.send("PigeonInternalInstanceManager.removeStrongReference", listOf(1L)))
        assertEquals(setOf(2L), instances.instances.keys)
        assertEquals(listOf(null), engine.send("PigeonInternalInstanceManager.clear", null))
        assertEquals(0, instances.instances.size)

        // A null api unregisters every method of that api. Each channel then answers null whatever
        // the arguments.
        PluginSupport.setUpWebSettingsMessages(messenger, null)
        PluginSupport.setUpHttpAuthHandlerMessages(messenger, null)
        PluginSupport.setUpInstanceManagerMessages(messenger, null)
        for (channel in listOf("WebSettings.setTextZoom", "WebSettings.getUserAgentString",
            "HttpAuthHandler.cancel", "PigeonInternalInstanceManager.clear")) {
            assertNull(channel, engine.send(channel, listOf(settings, 100L)))
        }
    }

    @Test
    fun componentsProvideAuthComponentAndDependOnlyOnTheContext() {
        // The factory reads the Context from the container and passes it to the lambda to build
        // the second AuthComponent value.
        val byContext = PluginSupport.contextComponent("auth") { it.packageName + ".auth" }
        assertEquals(setOf(ServiceKey.of(AuthComponent::class.java)), byContext.provided)
        assertEquals(setOf(Dependency.of(Context::class.java)), byContext.dependencies)
        // Answers only the Context key, so any other dependency lookup would get null.
        val container = Component.Container { key ->
            if (key == Dependency.of(Context::class.java).serviceKey) context else null
        }
        assertEquals(AuthComponent("auth", context.packageName + ".auth"), byContext.factory.create(container))

        // A fixed component has no dependencies, and its factory ignores the container, which here
        // answers null for everything.
        val fixed = PluginSupport.authComponent("auth", "example.org")
        assertEquals(setOf(ServiceKey.of(AuthComponent::class.java)), fixed.provided)
        assertEquals(emptySet<Any>(), fixed.dependencies)
        assertEquals(AuthComponent("auth", "example.org"), fixed.factory.create { null })
    }
}
