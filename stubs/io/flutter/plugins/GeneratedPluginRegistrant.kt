// Stand-in for the registrant the Flutter tool generates from the app's pub plugins; none of them is in this tree.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(@Suppress("UNUSED_PARAMETER") flutterEngine: FlutterEngine) {
    }
}
