/*
 * Minimal view contract exposing a root view that may be null.
 */
package com.Torletor.radioenjoy80.shared.common.mvcviews

import android.view.View

interface ViewMvc {

    fun getRootView() : View?
}
