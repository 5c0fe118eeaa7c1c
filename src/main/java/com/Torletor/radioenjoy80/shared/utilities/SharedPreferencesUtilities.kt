/*
 * Wraps the app's default SharedPreferences in an RxSharedPreferences. It can be reached as a
 * plain function that takes a Context or as an extension on Context. Each call builds a new
 * wrapper over the same default preferences.
 */
package com.Torletor.radioenjoy80.shared.utilities

import android.content.Context
import android.preference.PreferenceManager
import com.f2prateek.rx.preferences2.RxSharedPreferences

fun getRxSharedPrefForContext(context: Context): RxSharedPreferences {
            return RxSharedPreferences.create(
                PreferenceManager.getDefaultSharedPreferences(
                    context
                )
            )
}

/**
 * The same wrapper, for callers that ask it of their context.
 */
@JvmName("getRxSharedPrefOfReceiver")
fun Context.getRxSharedPrefForContext(): RxSharedPreferences {
    // Delegates to the plain function. Both compile to the same static JVM signature, so the
    // @JvmName above is what keeps them from clashing.
    return getRxSharedPrefForContext(this)
}
