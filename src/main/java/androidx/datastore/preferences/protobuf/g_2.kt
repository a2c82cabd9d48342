package androidx.datastore.preferences.protobuf

/** An immutable byte sequence: size() bytes, a(i) the byte at i. */
interface g_2 {
    fun size(): Int

    fun a(i: Int): Byte
}
