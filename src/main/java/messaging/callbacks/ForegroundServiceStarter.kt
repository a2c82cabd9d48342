package messaging.callbacks

import android.content.Context
import android.content.Intent

/** Starts a service that must call startForeground soon after (API 26+). */
object ForegroundServiceStarter {

    fun start(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
