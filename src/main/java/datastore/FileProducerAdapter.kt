package datastore

import files.FileProducer
import java.io.File

class FileProducerAdapter(val kind: Int, val producer: FileProducer) : () -> File {
    override fun invoke(): File = producer.produceFile().absoluteFile
}
