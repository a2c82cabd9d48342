package app.call

import android.app.PendingIntent
import com.google.android.gms.tasks.OnSuccessListener

/** Hands the PendingIntent a Play services task succeeded with to its callback. */
class TaskSuccessListener(val kind: Int, val callback: (PendingIntent) -> Unit) :
    OnSuccessListener<PendingIntent> {

    override fun onSuccess(result: PendingIntent) {
        callback(result)
    }
}
