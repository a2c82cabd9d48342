package app.call

import android.app.Activity

/** Undoes the lock-screen presentation that setShowWhenLocked / setTurnScreenOn turned on (API 27+). */
object WindowFlags {

    fun clearShowWhenLocked(activity: Activity) {
        activity.setShowWhenLocked(false)
    }

    fun clearTurnScreenOn(activity: Activity) {
        activity.setTurnScreenOn(false)
    }
}
