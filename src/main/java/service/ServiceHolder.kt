package service

import android.content.Context
import android.content.ServiceConnection

/** A service binding made on context through connection; release() unbinds it. */
class ServiceHolder(val context: Context, val connection: ServiceConnection) {

    fun release() {
        context.unbindService(connection)
    }
}
