/*
 * first just calls the data function once and returns its result.
 */
package flows

object FlowTerminals {
    suspend fun first(data: suspend () -> Any?): Any? = data()
}
