package coroutines

import kotlin.coroutines.CoroutineContext

/** The context a data store's work belongs to. */
class CoroutineScope(val coroutineContext: CoroutineContext)
