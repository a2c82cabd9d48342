// Stand-in for a pub plugin's FlutterPlugin class (screenshot restriction) that MainActivity adds to the
// engine; the plugin's own code is not in this tree, so this only keeps its binding while attached.
package plugins

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ScreenshotPlugin : FlutterPlugin {
    var binding: FlutterPlugin.FlutterPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = null
    }
}
