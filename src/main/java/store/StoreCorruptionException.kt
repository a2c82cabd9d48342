/*
 * An IOException that signals an unreadable store, with an optional cause.
 */
package store

import java.io.IOException

class StoreCorruptionException(message: String, cause: Throwable? = null) : IOException(message, cause)
