/*
 * Debug-logs prefix joined with value's string form under tag.
 */
package logging

import android.util.Log

object CallLog {
    fun logValue(prefix: String, value: Any?, tag: String) {
        Log.d(tag, prefix + value)
    }
}
