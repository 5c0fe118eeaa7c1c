/*
 * Builds and drives the navigation drawer of the main radio screen. It holds the activity, action
 * bar and root view only through weak references. init must run first: it creates the dialog
 * manager, fills the drawer list from the build flavor and the stored current radio, and then
 * creates the toggle and the click listener. The hosting activity forwards onPostCreate and
 * onConfigurationChanged to the toggle and calls updateWith to recolor it. A click turns the list
 * position into an action by the same flavor rules used to build the list, so the two places must
 * change together.
 */
package com.Torletor.radioenjoy80.ui.main.drawer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R
import com.Torletor.radioenjoy80.library.dialogs.DialogsManager
import com.Torletor.radioenjoy80.library.dialogs.LeaveAppDialog
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.getCurrentRadioFor
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.eventbus.DestroyEventMessage
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.ui.lastsongs.LastSongActivity
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import com.Torletor.radioenjoy80.ui.radioselections.RadioSelectionActivity
import com.Torletor.radioenjoy80.ui.topsongs.TopSongActivity
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

/**
 * Every method catches each Exception in its body and passes it to toTreat, so a failure is
 * handled inside that method rather than thrown to the caller.
 */
class DrawerLayoutWrapper (val activityReference : WeakReference<Activity?>,
                           val supportActionBarReference: WeakReference<ActionBar?>,
                           val rootViewReference: WeakReference<View?>) {

    /**
     * Stays null until initAndSetDrawerToggle succeeds. updateWith, onConfigurationChanged and
     * onPostCreate reach it through safe calls, so before that they do nothing to it.
     */
    var drawerToggle: ActionBarDrawerToggle? = null

    /**
     * Built by initDrawerItems over the menu list. updateWith stores the current colors in it and
     * asks it to redraw.
     */
    internal var drawerAdapter: DrawerAdapter? = null

    /**
     * Created in init from the activity's support fragment manager. showLeaveDialog returns early
     * while it is null.
     */
    var dialogsManager : DialogsManager? = null

    fun init() {

        try {

            // The cast fails if the activity has been collected or is not a MainRadioLauncher, and
            // then none of the setup below runs.
            val activity = activityReference.get() as MainRadioLauncher

            val fragmentManager = activity.supportFragmentManager

            this.dialogsManager = DialogsManager(fragmentManager)

            // Items come before the toggle because the list needs its header and adapter first.
            // The toggle setup then attaches the click listener to that same list.
            this.initDrawerItems()

            this.initAndSetDrawerToggle()
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    @Suppress("DEPRECATION")
    fun updateWith(textColor: Int,
                   backgroundColor: Int) {

        try {

            // The slowly and demo flavors ignore the passed colors for the arrow, header and list,
            // and use white and the gradient drawable instead. The adapter below still receives
            // the passed colors in every flavor.
            if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If the activity has been collected, a !! throws and the catch ends the
                    // update at that point. When drawerToggle is null, the right-hand side here is
                    // not evaluated, so the first throw happens at the header lines.
                    this.drawerToggle?.drawerArrowDrawable?.color = ContextCompat.getColor(this.activityReference.get()!!, R.color.White)
                } else {

                    this.drawerToggle?.drawerArrowDrawable?.color = ContextCompat.getColor(this.activityReference.get()!!, R.color.White)
                }

                this.rootViewReference.get()?.findViewById<View>(R.id.headerListBackgroundView)?.background = ContextCompat.getDrawable(this.activityReference.get()!!, R.drawable.slowly_gradient_menu)

                this.rootViewReference.get()?.findViewById<TextView>(R.id.headerListTextView)?.setTextColor(ContextCompat.getColor(this.activityReference.get()!!, R.color.White))

                this.rootViewReference.get()?.findViewById<View>(R.id.headerListDivider)?.setBackgroundColor(ContextCompat.getColor(this.activityReference.get()!!, R.color.White))

                this.rootViewReference.get()?.findViewById<ListView>(R.id.left_drawer)?.background = ContextCompat.getDrawable(this.activityReference.get()!!, R.drawable.slowly_gradient_menu)
            }
            else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.drawerToggle?.drawerArrowDrawable?.color = textColor
                } else {

                    this.drawerToggle?.drawerArrowDrawable?.color = textColor
                }

                // Example: with textColor white and backgroundColor black, the arrow, title and
                // divider turn white, and the header and list background turn black.
                this.rootViewReference.get()?.findViewById<View>(R.id.headerListBackgroundView)?.setBackgroundColor(backgroundColor)

                this.rootViewReference.get()?.findViewById<TextView>(R.id.headerListTextView)?.setTextColor(textColor)

                this.rootViewReference.get()?.findViewById<View>(R.id.headerListDivider)?.setBackgroundColor(textColor)

                this.rootViewReference.get()?.findViewById<ListView>(R.id.left_drawer)?.setBackgroundColor(backgroundColor)
            }

            this.drawerAdapter?.currentBackgroundColor = backgroundColor

            this.drawerAdapter?.currentTextColor = textColor

            // Redraws the rows so they pick up the two colors just stored.
            this.drawerAdapter?.notifyDataSetChanged()
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    /**
     * Meant to be called from the activity's own onConfigurationChanged so the toggle can update
     * itself. It does nothing before init.
     */
    fun onConfigurationChanged(newConfig: Configuration) {

        try {

            this.drawerToggle?.onConfigurationChanged(newConfig)
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    /**
     * Syncs the indicator with the drawer's open or closed state. Call it after the activity's
     * onPostCreate, once init has created the toggle. The saved bundle is not read.
     */
    fun onPostCreate(savedInstanceState: Bundle?) {

        try {

            this.drawerToggle?.syncState()
        } catch (exc: Exception) {

            exc.toTreat()
        }

    }

    /**
     * The header view added here takes list position 0, so the first DrawerItem is position 1 in
     * selectDrawerItem.
     */
    private fun initDrawerItems() {

        try {

            val activity = this.activityReference.get() ?: return

            val menuItemList = ArrayList<DrawerItem>()

            // The header is added each time this method runs. Running init twice would add a
            // second header and shift every position by one more.
            this.rootViewReference.get()?.findViewById<ListView>(R.id.left_drawer)?.addHeaderView(View.inflate(activity, R.layout.headerlist, null))

            // Only flavors other than slowly and demo get a first entry based on the stored radio:
            // top 50 when hasTopSongMenu is true, radio selection otherwise, both with the star
            // icon.
            if (BuildConfig.FLAVOR != Constantes.FLAVOR_SLOWLY_RADIO && BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO) {

                val shared = getRxSharedPrefForContext(activity)

                val currentRadio = getCurrentRadioFor(shared)

                if (currentRadio.hasTopSongMenu) {

                    // Each title falls back to an empty string if the activity is collected
                    // between the earlier check and this call.
                    val topTitle = this.activityReference.get()?.getString(R.string.menu_top_50_title) ?: ""

                    menuItemList.add(DrawerItem(topTitle, R.drawable.ic_star_grey_2))
                }
                else {

                    val title = this.activityReference.get()?.getString(R.string.menu_radio_selection_title) ?: ""

                    menuItemList.add(DrawerItem(title, R.drawable.ic_star_grey_2))
                }
            }

            if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                val title = this.activityReference.get()?.getString(R.string.menu_played_recently_title) ?: ""
                menuItemList.add(DrawerItem(title, R.drawable.ic_queue_music_white_24dp))
            }
            else {

                val title = this.activityReference.get()?.getString(R.string.menu_played_recently_title) ?: ""
                menuItemList.add(DrawerItem(title, R.drawable.historic_icon))
            }

            val facebookTitle = this.activityReference.get()?.getString(R.string.menu_facebook_title) ?: ""

            menuItemList.add(DrawerItem(facebookTitle, R.drawable.facebook_icon2))

            // Only these three flavors get Twitter and Instagram. Order from position 1 for the
            // other flavors: first entry, recently played, Facebook, website, contact, about, quit
            // (7 items). BBR_HITS_40 inserts Twitter and Instagram after Facebook (9 items).
            // Slowly and demo get recently played, Facebook, Twitter, Instagram, website, contact,
            // about, quit (8 items).
            if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40 || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                val twitterTitle = this.activityReference.get()?.getString(R.string.menu_twitter_title) ?: ""

                menuItemList.add(DrawerItem(twitterTitle, R.drawable.twitter_icon))

                val instagramTitle = this.activityReference.get()?.getString(R.string.menu_instagram_title) ?: ""

                menuItemList.add(DrawerItem(instagramTitle, R.drawable.icon_instagram))
            }

            val webTitle = this.activityReference.get()?.getString(R.string.menu_radio_website_title) ?: ""

            menuItemList.add(DrawerItem(webTitle, R.drawable.site_internet_2))

            val contactTitle = this.activityReference.get()?.getString(R.string.menu_contact_title) ?: ""

            menuItemList.add(DrawerItem(contactTitle, R.drawable.contact_2))

            val propTitle = this.activityReference.get()?.getString(R.string.menu_about_title) ?: ""

            menuItemList.add(DrawerItem(propTitle, R.drawable.propos_2))

            val quitTitle = this.activityReference.get()?.getString(R.string.menu_close_app_title) ?: ""

            menuItemList.add(DrawerItem(quitTitle, R.drawable.quitter2))

            this.rootViewReference.get()?.findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START)

            // The adapter is given the weak activity reference, not the activity itself.
            this.drawerAdapter = DrawerAdapter(this.activityReference, menuItemList)

            this.rootViewReference.get()?.findViewById<ListView>(R.id.left_drawer)?.adapter = drawerAdapter
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun initAndSetDrawerToggle() {

        try {

            val activity = activityReference.get() ?: return

            // The toggle is tied to the activity and to the drawer layout found in the root view.
            // The two string resources are its open and closed accessibility descriptions.
            this.drawerToggle = object : ActionBarDrawerToggle(
                    activity,
                    this.rootViewReference.get()?.findViewById(R.id.drawer_layout),
                    R.string.drawer_open,
                    R.string.drawer_close) {

                override fun onDrawerClosed(view: View) {

                }

                override fun onDrawerOpened(drawerView: View) {

                }
            }

            // Registering the toggle as the layout's listener lets it follow drawer slides and
            // open or close events.
            this.rootViewReference.get()?.findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerListener(this.drawerToggle)

            this.rootViewReference.get()?.findViewById<ListView>(R.id.left_drawer)?.onItemClickListener = object : AdapterView.OnItemClickListener {

                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    // The raw ListView position is passed on with the header counted, so it
                    // matches the offsets built in initDrawerItems.
                    this@DrawerLayoutWrapper.selectDrawerItem(position)
                }
            }
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    /**
     * Each branch must match the order built in initDrawerItems for the running flavor. Adding or
     * moving a menu item means updating both methods.
     */
    private fun selectDrawerItem(position: Int) {

        try {

            when (position) {

                // Position 1 is the first menu item. As initDrawerItems titles it, it opens radio
                // selection when the current radio has no top songs, else top songs, or the
                // last-songs list depending on the flavor, and does nothing for the demo flavor.
                1 -> {

                    // If the activity is gone, let yields null, and null == false is false.
                    // Control then moves to the flavor checks below, so a build of another flavor
                    // calls launchTopSongActivity, which returns when the activity is null.
                    if (BuildConfig.FLAVOR != Constantes.FLAVOR_SLOWLY_RADIO && BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO &&
                            this.activityReference.get()?.let { getCurrentRadioFor(getRxSharedPrefForContext(it)).hasTopSongMenu } == false) {

                        this.activityReference.get()?.let { it.startActivity(Intent(it, RadioSelectionActivity::class.java)) }
                    }
                    else if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO) {

                        this.launchLastSongActivity()
                    }
                    else if (BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO) {

                        this.launchTopSongActivity()
                    }
                }
                // Example: position 2 is Facebook for slowly and demo, and recently played for the
                // other flavors.
                2 -> {

                    if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                        this.launchFacebookWebViewForRadio()
                    }
                    else {

                        this.launchLastSongActivity()
                    }
                }
                3 -> {

                    if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                        this.launchTwitterWebViewForRadio()
                    }
                    else {

                        this.launchFacebookWebViewForRadio()
                    }
                }
                // From here BBR_HITS_40 differs from the other flavors, because its Twitter and
                // Instagram entries push website, contact and about down by two positions.
                4 -> {

                    if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                        this.launchInstagramWebViewForRadio()
                    }
                    else if (BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40) {

                        this.launchTwitterWebViewForRadio()
                    }
                    else {

                        this.launchWebSiteUrlForRadio()
                    }
                }
                5 -> {

                    if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                        this.launchWebSiteUrlForRadio()
                    }
                    else if (BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40) {

                        this.launchInstagramWebViewForRadio()
                    }
                    else {

                        this.launchContactActivityForRadio()
                    }
                }
                6 -> {

                    if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                        this.launchContactActivityForRadio()
                    }
                    else if (BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40) {

                        this.launchWebSiteUrlForRadio()
                    }
                    else {

                        this.showAboutForCurrentRadio()
                    }
                }
                7 -> {

                    if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                        this.showAboutForCurrentRadio()
                    }
                    else if (BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40) {

                        this.launchContactActivityForRadio()
                    }
                    else {

                        this.showLeaveDialog()
                    }
                }
                // Position 8 is quit for slowly and demo and about for BBR_HITS_40. The other
                // flavors build only seven items.
                8 -> {

                    if (BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40) {

                        this.showAboutForCurrentRadio()
                    }
                    else {

                        this.showLeaveDialog()
                    }
                }
                else -> {

                    // Reached for any position outside 1 to 8, such as the quit entry of
                    // BBR_HITS_40 at position 9.
                    this.showLeaveDialog()
                }
            }

            // Clears the checked state so no row stays highlighted, then closes the drawer once
            // the chosen action has started.
            this.rootViewReference.get()?.findViewById<ListView>(R.id.left_drawer)?.setItemChecked(position, false)

            val drawer = this.rootViewReference.get()?.findViewById<View>(R.id.left_drawer)
            // closeDrawer takes the drawer child view, so the list is looked up and null-checked
            // first.
            if (drawer != null) {

                this.rootViewReference.get()?.findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(drawer)
            }
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun showLeaveDialog() {

        try {

            // Both guards return silently. Without an activity, or without a manager created by
            // init, no dialog appears.
            if (this.activityReference.get() == null) {
                return
            }

            if (this.dialogsManager == null) {
                return
            }

            // The callback dismisses the dialog and posts DestroyEventMessage on the default
            // EventBus. Nothing here closes the app directly; that is left to whatever subscribes
            // to the event. The tag argument is an empty string.
            this.dialogsManager!!.showDialogWithId(LeaveAppDialog.newInstance({

                this@DrawerLayoutWrapper.dialogsManager?.dismissCurrentlyShownDialog()

                EventBus.getDefault().post(DestroyEventMessage())
            }), "")
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    @Suppress("DEPRECATION")
    private fun showAboutForCurrentRadio() {

        try {

            val activity = activityReference.get() ?: return

            val builder = AlertDialog.Builder(activity)
            val message = activity.getString(R.string.menu_about_message)
            // The version text fills the first format specifier of menu_about_message. A resource
            // that needs more arguments would throw, and the catch below handles it.
            builder.setMessage(String.format(message, "2.0.11"))
                .setCancelable(false)
                .setPositiveButton(
                    activity.getString(android.R.string.ok)
                ) { _, _ -> }

            // The dialog is not cancelable, so it closes only through the OK button. That button's
            // listener does nothing beyond the default dismissal.
            val alert = builder.create()
            alert.show()
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun launchLastSongActivity() {

        try {

            // Started from the live activity, so no new-task flag is needed.
            val activity = activityReference.get() ?: return

            activity.startActivity(Intent(activity, LastSongActivity::class.java))

        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun launchTopSongActivity() {

        try {

            val activity = activityReference.get() ?: return

            activity.startActivity(Intent(activity, TopSongActivity::class.java))

        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun launchContactActivityForRadio() {

        try {

            val activity = activityReference.get() ?: return

            val shared = getRxSharedPrefForContext(activity)

            val currentRadio = getCurrentRadioFor(shared)

            // Builds a plain-text send intent with the radio's contact address as its only
            // recipient. If no app can handle it, startActivity throws and the catch handles it.
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"

            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(currentRadio.contactEmail))

            activity.startActivity(emailIntent)
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun launchWebSiteUrlForRadio() {

        try {

            val activity = activityReference.get() ?: return

            val shared = getRxSharedPrefForContext(activity)

            val currentRadio = getCurrentRadioFor(shared)

            // The current radio is read from shared preferences on each click, so a radio change
            // since the drawer was built is used here.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(currentRadio.radioWebSiteUrl))

            activity.startActivity(intent)
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun launchTwitterWebViewForRadio() {

        try {

            val activity = activityReference.get() ?: return

            val shared = getRxSharedPrefForContext(activity)

            val currentRadio = getCurrentRadioFor(shared)

            // Same pattern as launchWebSiteUrlForRadio, with the Twitter URL. Uri.parse does not
            // validate its input, so a bad URL shows only as a failed start.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(currentRadio.twitterUrl))

            activity.startActivity(intent)
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun launchInstagramWebViewForRadio() {

        try {

            val activity = activityReference.get() ?: return

            val shared = getRxSharedPrefForContext(activity)

            val currentRadio = getCurrentRadioFor(shared)

            // Same pattern with the Instagram URL. If no app accepts the view intent,
            // startActivity throws and the catch handles it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(currentRadio.instagramUrl))

            activity.startActivity(intent)
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }

    private fun launchFacebookWebViewForRadio() {

        try {

            val activity = activityReference.get() ?: return

            val shared = getRxSharedPrefForContext(activity)

            val currentRadio = getCurrentRadioFor(shared)

            // Same pattern with the Facebook URL, read fresh from the stored current radio on each
            // click.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(currentRadio.facebookUrl))

            activity.startActivity(intent)
        } catch (exc: Exception) {

            exc.toTreat()
        }
    }
}
