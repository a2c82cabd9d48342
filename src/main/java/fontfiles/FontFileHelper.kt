package fontfiles

import android.content.Context
import android.content.res.Resources
import java.io.File
import java.io.IOException

object FontFileHelper {

    /** A new empty file in the cache dir, or null when none can be made. */
    fun cacheFile(context: Context): File? =
        try {
            File.createTempFile(".font", null, context.cacheDir)
        } catch (e: IOException) {
            null
        }

    /** Copies raw resource [id] into [file]; false when the copy fails. */
    fun writeResourceTo(file: File, res: Resources, id: Int): Boolean =
        try {
            res.openRawResource(id).use { input -> file.outputStream().use { input.copyTo(it) } }
            true
        } catch (e: IOException) {
            false
        }
}
