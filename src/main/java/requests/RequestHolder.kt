package requests

/** The pending request a TaskResultCallback answers for; only its type is used. */
class RequestHolder
