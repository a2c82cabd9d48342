package engine

import android.content.Context

/** Reads a component's value (the auth domain) from the app's Context. */
fun interface ComponentBuilder {
    fun build(context: Context): String
}
