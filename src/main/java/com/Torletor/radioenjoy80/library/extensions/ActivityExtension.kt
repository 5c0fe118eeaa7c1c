package com.Torletor.radioenjoy80.library.extensions

import android.app.Activity
import android.graphics.Point

/**
 * The size of the activity's display in pixels; x is the width and y the height.
 */
fun getScreenSize(activity: Activity): Point {
    val size = Point()
    // The deprecated call is kept, and the warning is silenced for this one statement.
    @Suppress("DEPRECATION")
    activity.windowManager.defaultDisplay.getSize(size)
    return size
}
