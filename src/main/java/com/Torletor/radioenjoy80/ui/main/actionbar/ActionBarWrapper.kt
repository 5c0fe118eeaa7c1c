/*
 * Configures an AppCompat action bar and recolors its title and the activity's first menu icon.
 * Both the bar and the activity are reached through weak references. `init` shows the bar, enables
 * the home/up button, blanks the icon, then forces the overflow menu to appear. `refreshTitle`
 * builds a fully colored title from the current radio's description or name, depending on the
 * build flavor. Each method catches any exception and hands it to `toTreat`, so no error escapes
 * to the caller.
 */
package com.Torletor.radioenjoy80.ui.main.actionbar

import android.app.Activity
import android.graphics.PorterDuff
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewConfiguration
import androidx.appcompat.app.ActionBar
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.getCurrentRadioFor
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import comPascal.radioenjoy80.BuildConfig
import java.lang.ref.WeakReference
import java.lang.reflect.Field

/**
 * Each call re-reads the references; once one is cleared, the `?.` calls on it do nothing.
 */
class ActionBarWrapper(val supportActionBarReference:WeakReference<ActionBar?>, val activityReference:WeakReference<Activity?>) {
    fun init() {
        try {
            supportActionBarReference.get()?.show()
            supportActionBarReference.get()?.setDisplayHomeAsUpEnabled(true)
            supportActionBarReference.get()?.setHomeButtonEnabled(true)
            // A transparent color resource stands in for the icon, so no logo is drawn next to the
            // up arrow.
            supportActionBarReference.get()?.setIcon(android.R.color.transparent)
            // This runs last and catches its own errors, so a reflection failure never undoes the
            // bar setup above.
            forceShowActionBarOverflowMenu()
        }
        catch (ex:Exception)
        {
            ex.toTreat()
        }
    }

    fun refreshTitle(textColor:Int) {
        try {

            // The title and icon tint are left unchanged when the build's flavor is
            // FLAVOR_SLOWLY_RADIO or FLAVOR_DEMO.
            if (BuildConfig.FLAVOR != Constantes.FLAVOR_SLOWLY_RADIO && BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO)
            {
                activityReference.get()?.let {activity->
                    val spannable: SpannableString = if (BuildConfig.FLAVOR == Constantes.FLAVOR_ENJOY_80_NAME || BuildConfig.FLAVOR == Constantes.FLAVOR_KIF_RADIO_NAME)
                        // The `ENJOY_80` and `KIF_RADIO` flavors show the radio's `description`
                        // string resource; every other flavor reaching this branch shows its
                        // `name` resource.
                        SpannableString(activity.getString(getCurrentRadioFor(activity.getRxSharedPrefForContext()).description))
                    else {
                        SpannableString(activity.getString(getCurrentRadioFor(activity.getRxSharedPrefForContext()).name))
                    }
                    // The span runs from 0 to `length`, so the whole title takes `textColor`.
                    spannable.setSpan(ForegroundColorSpan(textColor), 0, spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    supportActionBarReference.get()?.setTitle(spannable)
                    // The activity must be a `MainRadioLauncher`; any other type throws
                    // `ClassCastException`, which the catch below handles. Only item 0 is tinted,
                    // and only when the menu has visible items.
                    if (null != (activity as MainRadioLauncher).menuElement && activity.menuElement?.hasVisibleItems() == true)
                    {
                        // `setTint` needs API 21; older versions use an `SRC_IN` color filter,
                        // which likewise keeps the icon's alpha and replaces its color.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            activity.menuElement?.getItem(0)?.icon?.setTint(textColor)
                        }
                        else
                        {
                            activity.menuElement?.getItem(0)?.icon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                        }
                    }
                }
            }
        }
        catch (ex:Exception)
        {
            ex.toTreat()
        }
    }

    private fun forceShowActionBarOverflowMenu() {
        try {
            // Show action overflow menu for devices that have a hardware menu key
            val config: ViewConfiguration = ViewConfiguration.get(activityReference.get())
            // `getDeclaredField` throws `NoSuchFieldException` rather than returning null when the
            // field is absent, so that case ends in the catch.
            val menuKeyField: Field? = ViewConfiguration::class.java.getDeclaredField("sHasPermanentMenuKey")
            if (menuKeyField != null) {
                menuKeyField.isAccessible = true
                // With this field forced to false, the framework reports no hardware menu key, so
                // the bar shows its overflow button.
                menuKeyField.setBoolean(config, false)
            }
        }
        catch (ex:Exception)
        {
            ex.toTreat()
        }
    }
}
