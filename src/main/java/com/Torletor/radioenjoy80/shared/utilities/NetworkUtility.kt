/*
 * Reports whether the device has a connected active network. When the lookup throws, it reports
 * true instead.
 */
package com.Torletor.radioenjoy80.shared.utilities

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.Torletor.radioenjoy80.library.extensions.toTreat

fun isNetworkAvailable(activity: Activity): Boolean {
    return try {
        val conMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        conMgr.activeNetworkInfo != null && conMgr.activeNetworkInfo!!.isConnected
    } catch (exception: Exception) {
        // The failure goes to toTreat, and callers then go on as if connected.
        exception.toTreat()
        true
    }
}
