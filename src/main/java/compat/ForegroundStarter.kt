package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** startForeground with the phone-call service type (API 29+); id 9001 as on older versions. */
object ForegroundStarter {

    fun startForegroundCompat(service: Service, notification: Notification) {
        service.startForeground(9001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }
}
