package auth

/** The sign-in component of a module for an auth domain. */
data class AuthComponent(val module: String, val authDomain: String)
