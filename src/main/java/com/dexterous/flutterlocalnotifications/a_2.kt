package com.dexterous.flutterlocalnotifications

import android.app.Notification
import android.app.NotificationChannel

object a_2 {
    /** Called before a channel is built; its callers show no purpose for it. */
    fun m() {
    }

    /** Shows the call channel's notifications in full on the lock screen. */
    fun n(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
