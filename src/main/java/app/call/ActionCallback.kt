package app.call

import android.app.PendingIntent
import androidx.activity.result.IntentSenderRequest
import com.fc.milanova.MainActivity

/**
 * Opens the phone-number hint screen behind the PendingIntent through the activity's launcher; the
 * result comes back to CallMethodHandler(activity, 0).onActivityResult.
 */
class ActionCallback(val kind: Int, val activity: MainActivity) : (PendingIntent) -> Unit {

    override fun invoke(pendingIntent: PendingIntent) {
        activity.permissionLauncher?.launch(IntentSenderRequest.Builder(pendingIntent).build())
    }
}
