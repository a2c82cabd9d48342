package install

import android.util.Log
import listeners.InstallStateListener
import java.util.Locale

/** The listeners that install state broadcasts are handed to, and the logger the receiver writes to. */
class InstallStateRegistry {
    val logger = Logger("InstallStateRegistry")
    val listeners: MutableSet<InstallStateListener> = HashSet()

    class Logger(private val tag: String) {
        fun log(format: String, vararg args: Any?) {
            Log.i(tag, String.format(Locale.US, format, *args))
        }
    }
}
