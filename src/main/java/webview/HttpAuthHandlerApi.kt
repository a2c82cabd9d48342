package webview

import android.webkit.HttpAuthHandler

/** The HttpAuthHandler channel methods, applied to the handler each message names. */
class HttpAuthHandlerApi {
    val codecHolder = CodecHolder(3)

    fun useHttpAuthUsernamePassword(handler: HttpAuthHandler): Boolean = handler.useHttpAuthUsernamePassword()

    fun cancel(handler: HttpAuthHandler) = handler.cancel()

    fun proceed(handler: HttpAuthHandler, username: String, password: String) = handler.proceed(username, password)
}
