package androidx.datastore.preferences.protobuf

/** An immutable sequence of bytes. */
interface g_2 {
    fun size(): Int

    /** The byte at [i]. */
    fun a(i: Int): Byte
}
