/*
 * Supplies the File that a store persists to, made on demand.
 */
package files

import java.io.File

fun interface FileProducer {
    fun produceFile(): File
}
