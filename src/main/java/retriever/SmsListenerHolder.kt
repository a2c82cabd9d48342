package retriever

import state.RequestState

/** Holds the request an SMS Retriever broadcast answers. */
class SmsListenerHolder(val requestState: RequestState)
