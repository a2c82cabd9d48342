package listeners

import com.google.android.play.core.install.zza

/** Told of each app-update install state broadcast for this package. */
fun interface InstallStateListener {
    fun onStateUpdate(state: zza)
}
