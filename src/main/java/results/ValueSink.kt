package results

/** Receives the outcome of an operation: a value or an error. */
interface ValueSink {
    fun dispatchValue(value: Any?)
    fun dispatchError(code: Any?, message: String)
}
