/*
 * Forwards the outcome of a Play services Task to a Flutter MethodChannel result. Both onComplete
 * and onFailure report to it. The from value only changes the error code that onFailure sends.
 */
package messaging.callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.MethodChannel
import requests.RequestHolder

class TaskResultCallback(val result: MethodChannel.Result, val from: Int) :
  OnCompleteListener<Void>, OnFailureListener {
  /**
   * Fixes from at 3, so onFailure reports TASK_FAILURE for callbacks built this way.
   */
  constructor(holder: RequestHolder, result: MethodChannel.Result) : this(result, 3)

  override fun onComplete(task: Task<Void>) {
    if (task.isSuccessful) {
      result.success(task.result)
    } else {
      val exception = task.exception
      val message = exception?.message

      // On failure the details always carry code "unknown". Their message falls back to fixed text
      // when the task has no exception.
      val details: MutableMap<String?, Any?> = HashMap<String?, Any?>()
      details["code"] = "unknown"
      details["message"] =
        if (exception != null) exception.message else "An unknown error has occurred."
      result.error("firebase_messaging", message, details)
    }
  }

  override fun onFailure(e: Exception) {
    when (from) {
      1 -> result.error("FAILED", e.message, null)
      else -> result.error("TASK_FAILURE", e.message, null)
    }
  }
}
