package results

/** Where an operation's result goes: a value, or an error code and message. */
interface ValueSink {
    fun dispatchValue(value: Any?)

    fun dispatchError(code: Any?, message: String)
}
