package engine

import android.content.Context
import auth.AuthComponent

/** Builds the AuthComponent of a named component from the app Context. */
fun interface ComponentBuilder {
    fun build(name: String, context: Context): AuthComponent
}
