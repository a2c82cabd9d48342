package consent

import state.RequestState

/** Holds the request whose activity opens the SMS User Consent screen. */
class ConsentSmsListener(val requestState: RequestState)
