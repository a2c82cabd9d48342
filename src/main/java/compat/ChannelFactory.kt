package compat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

/** Builds the "ongoing_call_channel" the ongoing-call notification posts to (API 26+). */
object ChannelFactory {

    fun createChannel(): NotificationChannel =
        NotificationChannel("ongoing_call_channel", "Ongoing call", NotificationManager.IMPORTANCE_LOW)

    fun configureChannel(channel: NotificationChannel) {
        channel.description = "Shown while a call is in progress"
        channel.setShowBadge(false)
    }

    // The notification is shown on the lock screen, so the channel allows it there.
    fun registerChannel(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
