// Stand-in for url_launcher's in-app browser screen (a pub plugin's class); only finish() is used here.
package io.flutter.plugins.urllauncher

import android.app.Activity

open class WebViewActivity : Activity()
