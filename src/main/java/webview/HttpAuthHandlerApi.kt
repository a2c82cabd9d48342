package webview

import android.webkit.HttpAuthHandler

/** The HttpAuthHandler calls of the Dart side, one method a channel. */
open class HttpAuthHandlerApi {
    val codecHolder = InstanceManagerCodec

    open fun useHttpAuthUsernamePassword(handler: HttpAuthHandler): Boolean = handler.useHttpAuthUsernamePassword()
    open fun cancel(handler: HttpAuthHandler) = handler.cancel()
    open fun proceed(handler: HttpAuthHandler, username: String, password: String) = handler.proceed(username, password)
}
