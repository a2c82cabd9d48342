package notification

import android.app.NotificationChannel

/** The call channel stays silent: the call-notification service plays the ringtone itself. */
object SilentChannelSetup {
    fun disableSound(channel: NotificationChannel) {
        channel.setSound(null, null)
    }

    fun disableVibration(channel: NotificationChannel) {
        channel.enableVibration(false)
    }
}
