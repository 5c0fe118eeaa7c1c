/*
 * Application class that enables MultiDex and sends any exception thrown during startup to
 * `toTreat` instead of letting it propagate.
 */
package com.Torletor.radioenjoy80.shared

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.Torletor.radioenjoy80.library.extensions.toTreat

class RadioApplication : MultiDexApplication() {

  override fun onCreate() {
    try {
      super.onCreate()
    } catch (e: Exception) {
      e.toTreat()
    }
  }

  override fun attachBaseContext(base: Context) {
    try {
      super.attachBaseContext(base)
      // MultiDex has to be installed here, before any class from a secondary dex is loaded.
      MultiDex.install(this)
    } catch (e: Exception) {
      e.toTreat()
    }
  }
}
