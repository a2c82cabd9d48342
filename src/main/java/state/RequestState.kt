package state

import android.app.Activity
import io.flutter.plugin.common.MethodChannel

/** An SMS request in flight: the Flutter result still to answer and the activity that asked. */
class RequestState(var activity: Activity? = null, var pendingResult: MethodChannel.Result? = null)
