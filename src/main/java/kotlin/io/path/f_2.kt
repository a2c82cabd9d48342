package kotlin.io.path

import android.app.NotificationChannel
import android.app.NotificationManager

object f_2 {
    // Inline: Robolectric loads kotlin.* classes outside its sandbox, so the body must run in the caller.
    @Suppress("NOTHING_TO_INLINE")
    inline fun c(id: String, name: CharSequence): NotificationChannel =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_MAX)
}
