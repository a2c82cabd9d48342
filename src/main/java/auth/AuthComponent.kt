package auth

data class AuthComponent(val module: String, val authDomain: String)
