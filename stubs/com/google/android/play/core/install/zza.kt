// Stand-in for the install state class of Play's app-update library: that library's class of this name
// takes other constructor arguments, so it can't serve MultiplexReceiver.
package com.google.android.play.core.install

class zza(
    val bytesDownloaded: Long,
    val totalBytesToDownload: Long,
    val packageName: String?,
    val installStatus: Int,
    val installErrorCode: Int,
) {
    override fun toString() = "InstallState{bytesDownloaded=$bytesDownloaded, totalBytesToDownload=" +
        "$totalBytesToDownload, packageName=$packageName, installStatus=$installStatus, " +
        "installErrorCode=$installErrorCode}"
}
