package channel

/** A stream of bytes: read into buf (count read, -1 at the end), or one byte (-1 at the end). */
interface ByteSource {
    fun read(buf: ByteArray, off: Int, len: Int): Int

    fun read(): Int
}
