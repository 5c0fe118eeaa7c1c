package com.Torletor.radioenjoy80.library.extensions

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Records the exception as non-fatal, then asks Crashlytics to send pending reports without
 * waiting for the next launch.
 */
fun Exception.toTreat() {
    FirebaseCrashlytics.getInstance().recordException(this)
    FirebaseCrashlytics.getInstance().sendUnsentReports()
}

/**
 * The same report, for callers that pass the exception as an argument.
 */
@JvmName("toTreatArgument")
fun toTreat(e: Exception) {
    e.toTreat()
}
