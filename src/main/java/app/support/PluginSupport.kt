/*
 * Bundles the shared helpers of a Flutter Android app's native side with an abstract class for
 * calls that carry an operation, named arguments and a result sink. Subclasses supply the
 * operation, arguments, typeface creation and the delegate sink; the base class forwards results
 * to that sink, formats SQL-kind calls and builds SqlQuery objects from the "sql" and "arguments"
 * entries. The companion object holds static helpers. They cover log tags, window insets, webview
 * message channels, byte streams, scrollbar math, dependency components, a preferences store, call
 * notification channels, byte escaping and font matching. Only the two nullable companion fields
 * are shared state.
 */
package app.support

import media.ImageMetadata

import font.FontInfo

import components.Component
import components.Dependency
import components.ServiceKey

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

import datastore.CorruptionHandler
import datastore.DataStoreImpl
import datastore.FileProducerAdapter
import datastore.Migration
import datastore.Storage

import factory.ComponentFactory

import instances.InstanceFactory

import codec.DefaultCodec

import webview.HttpAuthHandlerApi
import webview.HttpAuthHandlerCallback
import webview.InstanceManagerApi
import webview.InstanceManagerCallback
import webview.InstanceManagerCodec
import webview.WebSettingsApi
import webview.WebSettingsCallback

import auth.AuthComponent

import fontresource.ResourceFontInfo

import engine.ComponentBuilder
import io.flutter.embedding.engine.FlutterEngine

import androidx.core.view.WindowCompat

import io.flutter.plugin.common.BasicMessageChannel
import channel.ByteSource

import handlers.ErrorHandler

import corruption.ReplaceFileCorruptionHandler

import store.DataStore

import files.FileProducer

import coroutines.CoroutineScope

import fontfiles.FontFileHelper


import recycler.LayoutParams
import recycler.RecyclerLayoutHelper
import recycler.ViewState

import sql.SqlQuery

import results.ValueSink

import backevent.BackEventCompat

import calldata.NotificationChannelConfig

import notification.SilentChannelSetup

import androidx.datastore.preferences.protobuf.ByteString

import androidx.recyclerview.widget.OrientationHelper

import io.flutter.plugins.GeneratedPluginRegistrant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.media.MediaExtractor
import android.os.BaseBundle
import android.os.Build
import android.util.Log
import android.view.View
import android.view.Window
import android.window.BackEvent

import java.io.IOException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.HashSet

/**
 * Every ValueSink call is forwarded unchanged to the subclass's delegate, so the delegate must be
 * ready before any result or error is sent.
 */
abstract class PluginSupport(
    val kind: Int
) : ValueSink {

    /**
     * Calls made through this constructor get KIND_DEFAULT, so toString falls back to the default
     * object text.
     */
    constructor() : this(KIND_DEFAULT)

    override fun dispatchValue(value: Any?) {
        delegate.dispatchValue(value)
    }

    override fun dispatchError(code: Any?, message: String) {
        delegate.dispatchError(code, message)
    }

    /**
     * Always throws, so callers reach a typeface only through a subclass that overrides this
     * method.
     */
    open fun createTypefaceFromFontInfo(
        context: Context,
        fontInfo: List<*>?,
        floatingPointVariationValuesEncoded: Int
    ): Typeface? {
        throw IllegalStateException(
            "createFromFontInfoWithFallback must only be called on API 29+"
        )
    }

    /**
     * Copies the font resource to a cache file and loads the typeface from that file. It returns
     * null when no cache file is available, when the copy reports failure or when loading throws a
     * RuntimeException.
     */
    open fun createTypefaceFromResource(
        context: Context,
        res: Resources,
        id: Int,
        path: String?,
        params: Int
    ): Typeface? {
        val tmpFile = FontFileHelper.cacheFile(context) ?: return null
        try {
            return if (FontFileHelper.writeResourceTo(tmpFile, res, id)) {
                Typeface.createFromFile(tmpFile.path)
            } else {
                null
            }
        } catch (t: RuntimeException) {
            // Return null when given a bad resource.
            return null
        } finally {
            // Runs on every path once the cache file exists, so no copy of the font is left in the
            // cache; the typeface has already been created from it by then.
            tmpFile.delete()
        }
    }

    /**
     * The result appears first in toString for SQL-kind calls.
     */
    abstract fun getOperation(): String?

    abstract fun getArgument(key: String?): Any?

    abstract fun requiresTransaction(): Boolean

    /**
     * Subclasses must implement both creation paths: one from a single resource font entry and one
     * from a list of font entries.
     */
    abstract fun createFromResourceFontInfo(
        context: Context,
        fontName: ResourceFontInfo?,
        res: Resources,
        id: Int
    ): Typeface?

    abstract fun createFromFontInfo(
        context: Context,
        fontsToLoad: Array<FontInfo>,
        floatingPointVariationValuesEncoded: Int
    ): Typeface?

    abstract val delegate: ValueSink

    /**
     * For KIND_SQL_QUERY, joins operation, SQL text and argument list with spaces, e.g. "query
     * SELECT * FROM t [1]"; a missing part prints as "null".
     */
    override fun toString(): String {
        return when (kind) {
            // Throws ClassCastException if "sql" holds a non-String or "arguments" a non-List.
            KIND_SQL_QUERY -> getOperation() + " " + (getArgument("sql") as String?) + " " + (getArgument("arguments") as List<*>?)
            else -> super.toString()
        }
    }

    /**
     * True only when the "noResult" argument is the Boolean true; a missing value, false or any
     * other type gives false.
     */
    val isNoResult: Boolean
        get() = true == getArgument("noResult")

    /**
     * @return this as a simple SQL query
     */
    fun toSqlQuery(): SqlQuery {
        // Reads the same two arguments as toString, with the same casts, so an argument of the
        // wrong type throws here too.
        return SqlQuery(
            getArgument("sql") as String?,
            getArgument("arguments") as List<*>?
        )
    }

    companion object {
        private const val KIND_DEFAULT = 1
        /**
         * Selects the SQL formatting in toString; any other kind uses the default text.
         */
        private const val KIND_SQL_QUERY = 20
        /**
         * Equals Int.MAX_VALUE minus 8; readAllBytes stops collecting once this many bytes are
         * read.
         */
        private const val MAX_ARRAY_LENGTH = 2147483639

        /**
         * Null until some caller assigns it; no method here reads or writes it.
         */
        @JvmField
        var appContext: Context? = null

        /**
         * Null until assigned; isContentSizingEnabled neither reads nor sets it, so any caching
         * happens elsewhere.
         */
        @JvmField
        var cachedContentSizingFlag: Boolean? = null

        /**
         * Adds the "TRuntime." prefix. Before API 26 Android rejects log tags longer than 23
         * characters, so the tag is cut there; e.g. "VeryLongComponentName" gives 30 characters
         * and keeps the first 23.
         */
        @JvmStatic
        fun prefixLogTag(tag: String): String {
            val prefixedTag = "TRuntime.$tag"
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                prefixedTag.length > 23
            ) {
                prefixedTag.substring(0, 23)
            } else {
                prefixedTag
            }
        }

        /**
         * Formats the message with the single argument only when debug logging is enabled for the
         * prefixed tag.
         */
        @JvmStatic
        fun logDebug(tag: String, message: String, arg: Any?) {
            val prefixedTag = prefixLogTag(tag)
            if (Log.isLoggable(prefixedTag, Log.DEBUG)) {
                Log.d(prefixedTag, String.format(message, arg))
            }
        }

        /**
         * The exception, if any, is passed to Log.e so its stack trace is logged with the message.
         */
        @JvmStatic
        fun logError(tag: String, message: String, arg: Exception?) {
            val prefixedTag = prefixLogTag(tag)
            if (Log.isLoggable(prefixedTag, Log.ERROR)) {
                Log.e(prefixedTag, message, arg)
            }
        }

        /**
         * Reads the boolean application meta-data entry for content sizing. It returns false when
         * the entry is absent, when the app has no meta-data or when the package lookup fails;
         * that failure is logged, not thrown.
         */
        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            val appContext = context.applicationContext
            var metaData: BaseBundle? = null
            try {
                val ai = appContext.packageManager.getApplicationInfo(
                    appContext.packageName, PackageManager.GET_META_DATA
                )
                metaData = ai.metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata", e)
            }
            return metaData != null &&
                metaData.getBoolean("io.flutter.embedding.android.EnableContentSizing", false)
        }

        /** Reads the size and rotation of the first image track into [metadata]. */
        @JvmStatic
        fun readHeifRotation(metadata: ImageMetadata, extractor: MediaExtractor) {
            try {
                val trackCount = extractor.trackCount
                // Stays 0 when the image track has no "rotation-degrees" key, so the decoded size
                // is kept.
                var rotation = 0
                for (track in 0 until trackCount) {
                    val trackFormat = extractor.getTrackFormat(track)
                    val mime = trackFormat.getString("mime")
                    if (mime != null && mime.startsWith("image/")) {
                        if (trackFormat.containsKey("rotation-degrees")) {
                            rotation = trackFormat.getInteger("rotation-degrees")
                        }
                        // Starts with width and height swapped. The swap is undone unless the
                        // rotation is 90 or 270; e.g. decoded 4000x3000 at 90 degrees gives width
                        // 3000 and height 4000, while at 180 it stays 4000x3000.
                        var rotatedHeight = metadata.decodedWidth
                        var rotatedWidth = metadata.decodedHeight
                        if (rotation != 90 && rotation != 270) {
                            val swap = rotatedWidth
                            rotatedWidth = rotatedHeight
                            rotatedHeight = swap
                        }
                        metadata.height = rotatedHeight
                        metadata.width = rotatedWidth
                        metadata.rotationDegrees = rotation
                        return
                    }
                }
            } catch (e: Exception) {
                // The exception is logged and not thrown, so callers cannot tell a failed read
                // from a file with no image track.
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        /**
         * Calls GeneratedPluginRegistrant.registerWith through reflection. When the class or
         * method cannot be found or invoked, two error lines are logged and the engine continues
         * without those plugins.
         */
        @JvmStatic
        fun registerGeneratedPlugins(flutterEngine: FlutterEngine) {
            try {
                GeneratedPluginRegistrant::class.java
                    .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                    .invoke(/* this= */ null, flutterEngine)
            } catch (e: Exception) {
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($flutterEngine)"
                        + " but could not find or invoke the GeneratedPluginRegistrant."
                )
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        /**
         * From API 30 up the call goes to WindowCompat. Older versions toggle the three legacy
         * layout flags on the decor view and keep every other flag.
         */
        @JvmStatic
        fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowCompat
                    .setDecorFitsSystemWindows(window, decorFitsSystemWindows)
            } else {
                val decorView = window.decorView
                val currentSystemUIFlags = decorView.systemUiVisibility
                val layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Fitting system windows clears the stable, hide-navigation and fullscreen layout
                // flags; not fitting sets them so content draws behind the system bars.
                decorView.systemUiVisibility =
                    if (decorFitsSystemWindows) currentSystemUIFlags and layoutFlags.inv() else currentSystemUIFlags or layoutFlags
            }
        }

        /**
         * Registers handlers on the two instance-manager channels, each built with the api and its
         * own index, 0 or 1. Passing a null api sets each handler to null, which unregisters both
         * channels on this messenger.
         */
        @JvmStatic
        fun setUpInstanceManagerMessages(
            binaryMessenger: BinaryMessenger,
            api: InstanceManagerApi?
        ) {
            // The shared lazily created codec is cast to the untyped form that
            // BasicMessageChannel<Any?> needs; both channels use it.
            @Suppress("UNCHECKED_CAST")
            val codec = InstanceManagerCodec.lazyCodec.value as MessageCodec<Any?>
            val removeStrongReferenceChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                    codec,
                    null
                )
            if (api != null) {
                removeStrongReferenceChannel.setMessageHandler(
                    InstanceManagerCallback(api, 0)
                )
            } else {
                removeStrongReferenceChannel.setMessageHandler(null)
            }
            val clearChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.clear",
                    codec,
                    null
                )
            if (api != null) {
                clearChannel.setMessageHandler(
                    InstanceManagerCallback(api, 1)
                )
            } else {
                clearChannel.setMessageHandler(null)
            }
        }

        /**
         * Same pattern as the instance manager setup, over three channels with indices 0, 1 and 2.
         * The codec comes from the api's codec holder and falls back to DefaultCodec(3) when the
         * api or holder is null.
         */
        @JvmStatic
        fun setUpHttpAuthHandlerMessages(
            binaryMessenger: BinaryMessenger,
            api: HttpAuthHandlerApi?
        ) {
            val codec: MessageCodec<Any?> =
                api?.codecHolder?.codec() ?: DefaultCodec(3)
            val useHttpAuthChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.useHttpAuthUsernamePassword",
                    codec,
                    null
                )
            if (api != null) {
                useHttpAuthChannel.setMessageHandler(
                    HttpAuthHandlerCallback(api, 0)
                )
            } else {
                useHttpAuthChannel.setMessageHandler(null)
            }
            val cancelChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.cancel",
                    codec,
                    null
                )
            if (api != null) {
                cancelChannel.setMessageHandler(
                    HttpAuthHandlerCallback(api, 1)
                )
            } else {
                cancelChannel.setMessageHandler(null)
            }
            val proceedChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.proceed",
                    codec,
                    null
                )
            if (api != null) {
                proceedChannel.setMessageHandler(
                    HttpAuthHandlerCallback(api, 2)
                )
            } else {
                proceedChannel.setMessageHandler(null)
            }
        }

        /**
         * Registers all 17 WebSettings channels. Each gets a WebSettingsCallback with a distinct
         * index from 0 to 16, in a different order from the order the channels are created, so
         * each channel name must stay paired with its index. A null api unregisters every one.
         */
        @JvmStatic
        fun setUpWebSettingsMessages(binaryMessenger: BinaryMessenger, api: WebSettingsApi?) {
            val codec: MessageCodec<Any?> =
                api?.codecHolder?.codec() ?: DefaultCodec(3)
            val domStorageChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled",
                    codec,
                    null
                )
            if (api != null) {
                domStorageChannel.setMessageHandler(
                    WebSettingsCallback(api, 0)
                )
            } else {
                domStorageChannel.setMessageHandler(null)
            }
            // Index 15 here and 16 below are out of sequence; keep each index with its channel
            // name when editing.
            val openWindowsChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically",
                    codec,
                    null
                )
            if (api != null) {
                openWindowsChannel.setMessageHandler(
                    WebSettingsCallback(api, 15)
                )
            } else {
                openWindowsChannel.setMessageHandler(null)
            }
            val multipleWindowsChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows",
                    codec,
                    null
                )
            if (api != null) {
                multipleWindowsChannel.setMessageHandler(
                    WebSettingsCallback(api, 16)
                )
            } else {
                multipleWindowsChannel.setMessageHandler(null)
            }
            val javaScriptChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled",
                    codec,
                    null
                )
            if (api != null) {
                javaScriptChannel.setMessageHandler(
                    WebSettingsCallback(api, 1)
                )
            } else {
                javaScriptChannel.setMessageHandler(null)
            }
            val userAgentChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString",
                    codec,
                    null
                )
            if (api != null) {
                userAgentChannel.setMessageHandler(
                    WebSettingsCallback(api, 2)
                )
            } else {
                userAgentChannel.setMessageHandler(null)
            }
            val mediaPlaybackChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture",
                    codec,
                    null
                )
            if (api != null) {
                mediaPlaybackChannel.setMessageHandler(
                    WebSettingsCallback(api, 3)
                )
            } else {
                mediaPlaybackChannel.setMessageHandler(null)
            }
            val zoomSupportChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom",
                    codec,
                    null
                )
            if (api != null) {
                zoomSupportChannel.setMessageHandler(
                    WebSettingsCallback(api, 4)
                )
            } else {
                zoomSupportChannel.setMessageHandler(null)
            }
            val overviewModeChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode",
                    codec,
                    null
                )
            if (api != null) {
                overviewModeChannel.setMessageHandler(
                    WebSettingsCallback(api, 5)
                )
            } else {
                overviewModeChannel.setMessageHandler(null)
            }
            val wideViewPortChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort",
                    codec,
                    null
                )
            if (api != null) {
                wideViewPortChannel.setMessageHandler(
                    WebSettingsCallback(api, 6)
                )
            } else {
                wideViewPortChannel.setMessageHandler(null)
            }
            val displayZoomChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls",
                    codec,
                    null
                )
            if (api != null) {
                displayZoomChannel.setMessageHandler(
                    WebSettingsCallback(api, 7)
                )
            } else {
                displayZoomChannel.setMessageHandler(null)
            }
            val builtInZoomChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls",
                    codec,
                    null
                )
            if (api != null) {
                builtInZoomChannel.setMessageHandler(
                    WebSettingsCallback(api, 8)
                )
            } else {
                builtInZoomChannel.setMessageHandler(null)
            }
            val fileAccessChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess",
                    codec,
                    null
                )
            if (api != null) {
                fileAccessChannel.setMessageHandler(
                    WebSettingsCallback(api, 9)
                )
            } else {
                fileAccessChannel.setMessageHandler(null)
            }
            val contentAccessChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess",
                    codec,
                    null
                )
            if (api != null) {
                contentAccessChannel.setMessageHandler(
                    WebSettingsCallback(api, 10)
                )
            } else {
                contentAccessChannel.setMessageHandler(null)
            }
            val geolocationChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled",
                    codec,
                    null
                )
            if (api != null) {
                geolocationChannel.setMessageHandler(
                    WebSettingsCallback(api, 11)
                )
            } else {
                geolocationChannel.setMessageHandler(null)
            }
            val textZoomChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom",
                    codec,
                    null
                )
            if (api != null) {
                textZoomChannel.setMessageHandler(
                    WebSettingsCallback(api, 12)
                )
            } else {
                textZoomChannel.setMessageHandler(null)
            }
            val getUserAgentChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString",
                    codec,
                    null
                )
            if (api != null) {
                getUserAgentChannel.setMessageHandler(
                    WebSettingsCallback(api, 13)
                )
            } else {
                getUserAgentChannel.setMessageHandler(null)
            }
            val mixedContentChannel: BasicMessageChannel<Any?> =
                BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMixedContentMode",
                    codec,
                    null
                )
            if (api != null) {
                mixedContentChannel.setMessageHandler(
                    WebSettingsCallback(api, 14)
                )
            } else {
                mixedContentChannel.setMessageHandler(null)
            }
        }

        /**
         * Reads the source to its end into one array, using a growing chain of buffers instead of
         * one buffer that is copied every time it fills up. It throws OutOfMemoryError when the
         * input exceeds MAX_ARRAY_LENGTH bytes.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(source: ByteSource): ByteArray {
            // This buffer will be concatenated into a bigger buffer at the end, so start small.
            val bufferPool = ArrayDeque<ByteArray>(20)
            // highestOneBit(0) is 0, so this always starts at 128 bytes.
            var bufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalLen = 0

            // totalLen only grows when a buffer fills, so every buffer in the pool except the last
            // is full; concatBuffers relies on this.
            while (totalLen < MAX_ARRAY_LENGTH) {
                // Caps the last chunk so the total never passes MAX_ARRAY_LENGTH.
                val chunkLen = Math.min(bufSize, MAX_ARRAY_LENGTH - totalLen)
                val buf = ByteArray(chunkLen)
                bufferPool.add(buf)
                var read = 0
                while (read < chunkLen) {
                    val r = source.read(buf, read, chunkLen - read)
                    // End of input: only the first totalLen bytes across the pooled buffers are
                    // valid, and the last buffer may be partly filled.
                    if (r == -1) {
                        return concatBuffers(bufferPool, totalLen)
                    }
                    read += r
                    totalLen += r
                }

                // Grow the next buffer faster while buffers are still small.
                val nextLen = bufSize.toLong() * (if (bufSize < 4096) 4 else 2)
                if (nextLen > Int.MAX_VALUE.toLong()) {
                    bufSize = Int.MAX_VALUE
                } else if (nextLen < Int.MIN_VALUE.toLong()) {
                    bufSize = Int.MIN_VALUE
                } else {
                    bufSize = nextLen.toInt()
                }
            }
            // Reached only after exactly MAX_ARRAY_LENGTH bytes were read; one more byte means the
            // input cannot fit in an array.
            if (source.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return concatBuffers(bufferPool, MAX_ARRAY_LENGTH)
        }

        /**
         * Packs a Throwable into a fixed three-entry list: its toString, its simple class name,
         * then a details string with the cause and the full stack trace.
         */
        @JvmStatic
        fun wrapError(exception: Throwable): ArrayList<Any?> {
            val list = ArrayList<Any?>(3)
            list.add(exception.toString())
            list.add(exception.javaClass.simpleName)
            list.add("Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
            return list
        }

        /**
         * Checks only the first length entries and throws on the first null. The message is "at
         * index " plus the index, e.g. "at index 12"; the builder capacity is the 9 characters of
         * the prefix plus the index's digit count.
         */
        @JvmStatic
        fun checkNotNullElements(array: Array<Any?>, length: Int) {
            for (index in 0 until length) {
                if (array[index] == null) {
                    val capacity = index.toString().length + 9
                    val message = StringBuilder(capacity).append("at index ").append(index).toString()
                    throw NullPointerException(message)
                }
            }
        }

        /**
         * Copies progress, touch position and swipe edge. The frame time exists only on API 36
         * (BAKLAVA) and newer, so older versions report 0.
         */
        @JvmStatic
        fun toBackEventCompat(backEvent: BackEvent): BackEventCompat =
            BackEventCompat(
                backEvent.progress,
                backEvent.touchX,
                backEvent.touchY,
                backEvent.swipeEdge,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA)
                    backEvent.frameTimeMillis
                else 0L
            )

        @JvmStatic
        fun checkNotNull(reference: Any?, errorMessage: String) {
            if (reference == null) {
                throw NullPointerException(errorMessage)
            }
        }

        /**
         * Joins the first totalLen bytes of the queued buffers in queue order and empties the
         * queue as it goes. The buffers must hold at least totalLen bytes in all; an empty queue
         * gives an empty array whatever totalLen is.
         */
        @JvmStatic
        fun concatBuffers(q: ArrayDeque<ByteArray>, totalLen: Int): ByteArray {
            var remainingLen = totalLen
            if (q.isEmpty()) {
                return ByteArray(0)
            }
            val result = q.remove()
            // When one buffer holds exactly everything, it is returned without copying.
            if (result.size == totalLen) {
                return result
            }
            remainingLen -= result.size
            // Copies the first buffer into an array of the final size. E.g. 300 bytes in buffers
            // of 128 and 512 leaves 172 to copy, which land at offset 128.
            val resultArray = Arrays.copyOf(result, totalLen)
            while (remainingLen > 0) {
                val buf = q.remove()
                // The last buffer may be larger than what remains, so only its filled part is
                // copied.
                val bytesToCopy = Math.min(remainingLen, buf.size)
                System.arraycopy(buf, 0, resultArray, totalLen - remainingLen, bytesToCopy)
                remainingLen -= bytesToCopy
            }
            return resultArray
        }

        /**
         * Returns 0 when the layout has no children, the adapter has no items or either edge child
         * is missing.
         */
        @JvmStatic
        fun computeScrollExtent(
            state: ViewState,
            helper: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: RecyclerLayoutHelper,
            smoothScrollbarEnabled: Boolean
        ): Int {
            if (layoutManager.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    startChild.layoutParams as LayoutParams
                    // This path always fails.
                    throw NullPointerException()
                }
                // Pixel span from the first child's decorated start to the last child's decorated
                // end, capped at the helper's total space; e.g. 100 to 700 gives 600.
                val extent = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)
                return Math.min(helper.totalSpace, extent)
            }
            return 0
        }

        /**
         * Returns 0 under the same empty-layout and missing-child conditions as
         * computeScrollExtent.
         */
        @JvmStatic
        fun computeScrollRange(
            state: ViewState,
            helper: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: RecyclerLayoutHelper,
            smoothScrollbarEnabled: Boolean
        ): Int {
            if (layoutManager.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                if (smoothScrollbarEnabled) {
                    helper.getDecoratedEnd(endChild)
                    helper.getDecoratedStart(startChild)
                    startChild.layoutParams as LayoutParams
                    // This path always fails.
                    throw NullPointerException()
                }
                // The non-smooth range is measured in items, not pixels.
                return state.itemCount()
            }
            return 0
        }

        /**
         * Builds a component that provides the AuthComponent key, wraps the instance created here
         * and declares no dependencies or published events.
         */
        @JvmStatic
        fun authComponent(module: String, authDomain: String): Component {
            val instance = AuthComponent(module, authDomain)
            val providedInterfaces = HashSet<Any>()
            val dependencies = HashSet<Any>()
            val publishedEvents = HashSet<Any>()
            providedInterfaces.add(ServiceKey.of(AuthComponent::class.java))
            val factory = InstanceFactory(1, instance)
            // The interface and dependency sets are copied, so later changes to the local sets do
            // not reach the component.
            return Component(null, HashSet(providedInterfaces), HashSet(dependencies), 0, 1, factory, publishedEvents)
        }

        /**
         * Builds a store from a file-backed Storage, the given or a default corruption handler,
         * and a single init task that runs the migration list. The inner implementation is wrapped
         * in DataStore twice.
         */
        @JvmStatic
        fun createDataStore(
            corruptionHandler: ErrorHandler?,
            migrations: List<*>,
            scope: CoroutineScope,
            produceFile: FileProducer
        ): DataStore {
            val storage = Storage(FileProducerAdapter(1, produceFile))
            val handler: CorruptionHandler =
                if (corruptionHandler == null) ReplaceFileCorruptionHandler(15)
                else corruptionHandler
            val initTasksList = listOf(Migration(migrations, null))
            val target = DataStoreImpl(storage, initTasksList, handler, scope)
            val dataStore = DataStore(target)
            return DataStore(dataStore)
        }

        /** The id of the call channel that ensureCallNotificationChannel creates and the call notification posts to. */
        @JvmStatic
        fun callNotificationChannelId(baseId: String, useInCallFallback: Boolean): String {
            var channelId = baseId + "_managed_silent"
            if (useInCallFallback) {
                channelId = channelId + "_in_call_fallback"
            }
            return channelId
        }

        /**
         * Notification channels exist only from API 26, so older versions do nothing. A missing
         * channel is created; an existing one is only inspected and logged, never changed, so
         * settings made after creation stay as they are.
         */
        @JvmStatic
        fun ensureCallNotificationChannel(
            context: Context,
            config: NotificationChannelConfig,
            useInCallFallback: Boolean
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Throws if the notification service is unavailable.
                val notificationManager = context.getSystemService(NotificationManager::class.java)!!
                val baseId = config.id
                var channelName = config.name
                // Uses the same id helper as the call notification, so the channel created here is
                // the one the notification posts to.
                val channelId = callNotificationChannelId(baseId, useInCallFallback)
                if (useInCallFallback) {
                    channelName = channelName + " (In-Call)"
                }
                Log.d(
                    "CallNotificationSvc",
                    "[CHK-8] ensureChannel id=$channelId, name=$channelName, useInCallFallback=$useInCallFallback"
                )
                val existingChannel = notificationManager.getNotificationChannel(channelId)
                if (existingChannel == null) {
                    // New channels start at MAX importance and are visible in full on the lock
                    // screen.
                    val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MAX)
                    Log.d("CallNotificationSvc", "[CHK-10] creating silent channel for managed ringtone playback")
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    // Sound and vibration are turned off on the channel; the channel name marks it
                    // for managed ringtone playback.
                    SilentChannelSetup.disableSound(channel)
                    SilentChannelSetup.disableVibration(channel)
                    notificationManager.createNotificationChannel(channel)
                    Log.d("CallNotificationSvc", "Created notification channel '$channelId' with MAX importance")
                    return
                }
                val importance = existingChannel.importance
                val sound = existingChannel.sound
                val shouldVibrate = existingChannel.shouldVibrate()
                Log.d(
                    "CallNotificationSvc",
                    "[CHK-9] existingChannel importance=$importance, sound=$sound, vibration=$shouldVibrate"
                )
                // A lower importance than MAX only produces a warning and is left as it is.
                if (existingChannel.importance != NotificationManager.IMPORTANCE_MAX) {
                    Log.w(
                        "CallNotificationSvc",
                        "Notification channel '" + channelId
                            + "' exists but doesn't have MAX importance. To fix: uninstall and reinstall the app, or clear app data."
                    )
                }
            }
        }

        /** Escapes the bytes as a C-style string literal body. */
        @JvmStatic
        fun escapeBytes(input: ByteString): String {
            val builder = StringBuilder(input.size())
            for (i in 0 until input.size()) {
                val b = input.byteAt(i)
                when (b.toInt()) {
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    else -> {
                        // Bytes from 128 to 255 are negative as signed bytes, so they fail this
                        // range check and are written as octal escapes.
                        if (b >= 32 && b <= 126) {
                            builder.append(b.toInt().toChar())
                        } else {
                            // Octal escape of the signed byte value.
                            builder.append('\\')
                            // Three octal digits from the low 8 bits of the sign-extended value,
                            // e.g. 0xFF (signed -1) gives "\377", 127 gives "\177" and 0 gives
                            // "\000".
                            builder.append(((b.toInt() ushr 6 and 3) + 48).toChar())
                            builder.append(((b.toInt() ushr 3 and 7) + 48).toChar())
                            builder.append(((b.toInt() and 7) + 48).toChar())
                        }
                    }
                }
            }
            return builder.toString()
        }

        /**
         * Style bit 1 asks for bold (weight 700, otherwise 400) and bit 2 for italic. Each font
         * scores twice its weight distance plus 1 on an italic mismatch, and the lowest score
         * wins.
         */
        @JvmStatic
        fun findBestFontInfo(fonts: Array<FontInfo>, style: Int): FontInfo? {
            val weight = if ((style and 1) == 0) 400 else 700
            val italic = (style and 2) != 0
            var best: FontInfo? = null
            var bestScore = Int.MAX_VALUE
            for (font in fonts) {
                // E.g. style 3 (bold italic): an italic 600 font scores 200, while an upright 700
                // font scores 1 and is chosen.
                val score = Math.abs(font.weight - weight) * 2 + (if (font.italic == italic) 0 else 1)
                // The strict comparison keeps the earliest font on a tie; an empty array returns
                // null.
                if (best == null || bestScore > score) {
                    best = font
                    bestScore = score
                }
            }
            return best
        }

        /**
         * Builds a component that provides the AuthComponent key, depends on Context and creates
         * its instance through ComponentFactory with the given name and builder.
         */
        @JvmStatic
        fun contextComponent(name: String, builder: ComponentBuilder): Component {
            val extraInterfaces = arrayOf<Class<*>>()
            val providedInterfaces = HashSet<Any>()
            val dependencies = HashSet<Any>()
            val publishedEvents = HashSet<Any>()
            providedInterfaces.add(ServiceKey.of(AuthComponent::class.java))
            for (type in extraInterfaces) {
                checkNotNull(type, "Null interface")
                providedInterfaces.add(ServiceKey.of(type))
            }
            // A component may not depend on an interface it provides itself; this check throws
            // before the Context dependency is added.
            val contextDependency = Dependency.of(Context::class.java)
            if (providedInterfaces.contains(contextDependency.serviceKey)) {
                throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
            }
            dependencies.add(contextDependency)
            val factory = ComponentFactory(8, name, builder)
            // The sets are copied into the component the same way as in authComponent.
            return Component(null, HashSet(providedInterfaces), HashSet(dependencies), 0, 1, factory, publishedEvents)
        }

        /**
         * Looks up the platform's EmojiConsistency class by name, so devices without that class
         * get an empty set instead of failing to link.
         */
        @JvmStatic
        fun getEmojiConsistencySet(): Set<*> {
            try {
                val result = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.EMPTY_SET
                // Every element must be an IntArray; one element of any other type makes the whole
                // result empty, not partly filtered.
                val set = result as Set<*>
                val iterator = set.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next() !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            } catch (e: Throwable) {
                // Any failure, including a missing class or method or a failed invocation, gives
                // the empty set.
                return Collections.EMPTY_SET
            }
        }
    }
}
