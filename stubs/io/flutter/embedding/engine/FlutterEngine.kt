// Stand-in for the Flutter engine (a host program, not rebuilt here): a DartExecutor and the plugin registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(context.applicationContext)

    inner class Plugins(private val context: Context) {
        private val attached = LinkedHashMap<Class<*>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            if (attached.containsKey(plugin.javaClass)) return
            attached[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding())
        }

        fun has(pluginClass: Class<out FlutterPlugin>): Boolean = attached.containsKey(pluginClass)

        fun removeAll() {
            attached.values.forEach { it.onDetachedFromEngine(binding()) }
            attached.clear()
        }

        private fun binding() = FlutterPlugin.FlutterPluginBinding(context, dartExecutor.binaryMessenger)
    }

    /**
     * Only detaches plugins here; Flutter's own destroy also shuts down the engine's native side
     * and its Dart executor.
     */
    fun destroy() = plugins.removeAll()
}
