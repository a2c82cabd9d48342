package lifecycle

/** An observer an ObserverRegistry keeps. */
interface RegisteredObserver
