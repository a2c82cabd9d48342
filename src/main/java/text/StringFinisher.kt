package text

object StringFinisher {
    fun concat(a: String, b: String): String = a + b
}
