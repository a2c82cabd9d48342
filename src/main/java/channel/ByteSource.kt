package channel

/** A source of bytes read as an InputStream is: -1 at the end. */
interface ByteSource {
    fun read(buf: ByteArray, off: Int, len: Int): Int
    fun read(): Int
}
