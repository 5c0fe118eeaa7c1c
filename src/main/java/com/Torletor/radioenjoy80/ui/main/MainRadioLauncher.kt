/*
 * Hosts the radio player screen. It builds its view through MainRadioLauncherMvcImpl, binds to
 * MusicService through a MediaBrowserCompat and drives playback through the resulting
 * MediaControllerCompat. Control passes from onCreate, which connects the browser when a network
 * is available, to connectionCallback.onConnected. That callback installs the controller and calls
 * playPauseBuild, which wires the play button and registers mControllerCallback for icon updates.
 * Track, radio and shutdown events arrive over the default EventBus, which the activity joins in
 * onCreate and leaves in onDestroy. The options menu opens the alarm, timer, last-songs and vote
 * screens, and on Android Q and later the alarm first needs an overlay-permission round trip
 * through onActivityResult.
 */
package com.Torletor.radioenjoy80.ui.main

import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.Torletor.radioenjoy80.library.animations.ActivityAnimations
import com.Torletor.radioenjoy80.library.dialogs.DialogsManager
import com.Torletor.radioenjoy80.library.dialogs.LeaveAppDialog
import com.Torletor.radioenjoy80.library.dialogs.MandatoryPermissionForAlarm
import com.Torletor.radioenjoy80.library.dialogs.NoInternetDialog
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.eventbus.CurrentRadioUpdatedMessage
import com.Torletor.radioenjoy80.shared.eventbus.CurrentTrackUpdatedMessage
import com.Torletor.radioenjoy80.shared.eventbus.DestroyEventMessage
import com.Torletor.radioenjoy80.shared.utilities.isNetworkAvailable
import com.Torletor.radioenjoy80.ui.alarm.AlarmActivity
import com.Torletor.radioenjoy80.ui.lastsongs.LastSongActivity
import com.Torletor.radioenjoy80.ui.main.actionbar.ActionBarWrapper
import com.Torletor.radioenjoy80.ui.main.vote.VoteWrapper
import com.Torletor.radioenjoy80.ui.timer.TimerActivity
import com.Torletor.radioenjoy80.ui.topsongs.TopSongActivity
import com.gauravbhola.ripplepulsebackground.RipplePulseLayout

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainRadioLauncher : AppCompatActivity(), MainRadioLauncherMvc.Listener {

    /**
     * Assigned only in the network-available branch of onCreate; until then any access throws,
     * which is why onDestroy disconnects it inside its own try.
     */
    private lateinit var mMediaBrowserCompat : MediaBrowserCompat
    /**
     * Created in onCreate from the support fragment manager; the dismiss callbacks handed to the
     * dialogs go back through this same field.
     */
    var dialogsManager: DialogsManager? = null
    var menuElement: Menu? = null
    /**
     * Holds the MainRadioLauncherMvcImpl built in onCreate; several methods cast it to that class
     * to reach the drawer and action bar wrappers.
     */
    var mViewMvc: MainRadioLauncherMvc? = null
    var alertDialog: AlertDialog? = null
    /**
     * Request code shared by the overlay-settings launch in onOptionsItemSelected and the check in
     * onActivityResult; the two must stay equal for the alarm flow to resume.
     */
    val OVERLAY_PERMISSION_REQUEST_CODE = 2435



    /**
     * Receives the outcome of mMediaBrowserCompat.connect(); a controller exists for this activity
     * only after onConnected has run.
     */
    private val connectionCallback: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            try {
                super.onConnected()
                // The session token published by MusicService lets a controller talk to its media
                // session; setMediaController makes that controller retrievable later through
                // getMediaController(this).
                val token: MediaSessionCompat.Token = mMediaBrowserCompat.sessionToken
                val mediaControllerCompat = MediaControllerCompat(this@MainRadioLauncher, token)
                MediaControllerCompat.setMediaController(this@MainRadioLauncher, mediaControllerCompat)
                // playPauseBuild reads the controller set just above, so it must run after
                // setMediaController.
                playPauseBuild()
            } catch (e: Exception) {
                toTreat(e)
            }
        }

        // Nothing is retried here, and playPauseBuild is never reached, so the play button is left
        // without a click listener.
        override fun onConnectionFailed() {
            super.onConnectionFailed()
        }
    }


    /**
     * Registered in playPauseBuild and unregistered in onDestroy; keeps the play button icon in
     * step with the session even when playback changes from outside this screen.
     */
    private val mControllerCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            try{
                super.onPlaybackStateChanged(state)
                val playbackState: Int? = state?.state
                // Only STATE_PLAYING shows the pause icon; buffering, connecting, a null state and
                // every other value fall through to the play icon.
                if (playbackState != null && playbackState==PlaybackStateCompat.STATE_PLAYING) {
                    findViewById<ImageButton>(R.id.playButton).setImageDrawable(ContextCompat.getDrawable(this@MainRadioLauncher, R.drawable.ic_pause_circle_outline_black_24dp))
                } else {
                    findViewById<ImageButton>(R.id.playButton).setImageDrawable(ContextCompat.getDrawable(this@MainRadioLauncher, R.drawable.ic_play_circle_outline_black_24dp))
                }
            } catch (e: Exception) {
                toTreat(e)
            }
        }
    }


    /**
     * Delivered on the main thread because it touches views; fills in artist, song and cover, then
     * clears the loading indicator started in onCreate or by a radio change.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN )
    fun onMessageEvent(currentTrackUpdatedMessage: CurrentTrackUpdatedMessage) {
        try{
            if(mViewMvc!=null) mViewMvc!!.onTrackUpdatedWith(currentTrackUpdatedMessage.artistName, currentTrackUpdatedMessage.songName, currentTrackUpdatedMessage.bitmapCover)
            if(mViewMvc!=null) mViewMvc!!.onLoadingEnded()
        } catch (e: Exception) {
        toTreat(e)
        }
    }

    /**
     * A radio switch restarts the loading indicator, which stays until the next track message, and
     * redraws the action bar title.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN )
    fun onMessageEvent(currentRadioUpdatedMessage: CurrentRadioUpdatedMessage?) {
        try{
            if(mViewMvc!=null) mViewMvc!!.onLoadingStarted()
            val actionBar: ActionBarWrapper? = (mViewMvc as MainRadioLauncherMvcImpl).actionBarWrapper
            if(actionBar!=null) {
                val drawerLayoutWrapper = (mViewMvc as MainRadioLauncherMvcImpl).drawerLayoutWrapper
                // Uses the drawer adapter's current text color when both the drawer and its
                // adapter exist, otherwise the White color resource; onResume repeats this same
                // choice.
                val textColor: Int =
                    if (drawerLayoutWrapper != null && drawerLayoutWrapper.drawerAdapter != null) drawerLayoutWrapper.drawerAdapter!!.currentTextColor else
                        ContextCompat.getColor(this, R.color.White)
                actionBar.refreshTitle(textColor)
            }
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    /**
     * POSTING mode runs this handler on whichever thread posts the message, such as the leave
     * dialog's callback in onBackPressed.
     */
    @Subscribe(threadMode =  ThreadMode.POSTING )
    fun onMessageEvent(destroyEventMessage: DestroyEventMessage?) {
        try{
            // The pause goes through the session so MusicService handles it; if no controller was
            // installed this throws, and finish still runs from the finally block.
            MediaControllerCompat.getMediaController(this).transportControls.pause()
        } catch (e: Exception) {
            toTreat(e)
        } finally {
            try{
                finish()
            } catch (e: Exception) {
                toTreat(e)
            }
        }
    }

    /**
     * Called once from onConnected. Turns the play button into a toggle keyed on the session's
     * playback state, and starts playback automatically when the session is idle.
     */
    fun playPauseBuild(){
        try{
            val mediaController = MediaControllerCompat.getMediaController(this)
            val play = findViewById<ImageButton>(R.id.playButton)
            play?.setOnClickListener {
                val pbState : Int = mediaController.playbackState.state
                // Idle states start playback, but only when a network is available; without one
                // the no-internet dialog is shown and play is not called.
                if (pbState == PlaybackStateCompat.STATE_PAUSED || pbState == PlaybackStateCompat.STATE_NONE || pbState == PlaybackStateCompat.STATE_STOPPED) {
                    if(!isNetworkAvailable(this)){
                        if(dialogsManager!=null) this.dialogsManager!!.showDialogWithId(NoInternetDialog.newInstance(){dialogsManager?.dismissCurrentlyShownDialog()}, "")
                    } else {
                        // The pause icon is set right away, before the session reports
                        // STATE_PLAYING through mControllerCallback.
                        findViewById<ImageButton>(R.id.playButton).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_circle_outline_black_24dp))
                        mediaController.transportControls.play()
                    }
                    try{
                        // The ripple animation is used only in two build flavors. It runs while
                        // paused and stops once play is pressed, whether or not a network was
                        // found.
                        if(Constantes.FLAVOR_SLOWLY_RADIO == BuildConfig.FLAVOR || Constantes.FLAVOR_DEMO == BuildConfig.FLAVOR){
                            val ripplePulseLayout: RipplePulseLayout? = findViewById(R.id.layout_ripplepulse)
                            if(ripplePulseLayout!=null) ripplePulseLayout.stopRippleAnimation()
                        }
                    } catch (e: Exception) {
                        toTreat(e)
                    }
                } else if (pbState == PlaybackStateCompat.STATE_PLAYING || pbState == PlaybackStateCompat.STATE_BUFFERING || pbState == PlaybackStateCompat.STATE_CONNECTING) {
                    mediaController.transportControls.pause()
                    findViewById<ImageButton>(R.id.playButton).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_circle_outline_black_24dp))
                    try{
                        if(Constantes.FLAVOR_SLOWLY_RADIO == BuildConfig.FLAVOR || Constantes.FLAVOR_DEMO == BuildConfig.FLAVOR){
                            val ripplePulseLayout: RipplePulseLayout? = findViewById(R.id.layout_ripplepulse)
                            if(ripplePulseLayout!=null) ripplePulseLayout.startRippleAnimation()
                        }
                    } catch (e: Exception) {
                        toTreat(e)
                    }
                }
            }
            // Registered after the listener is set, so every later state change updates the icon.
            mediaController.registerCallback(mControllerCallback)
            // This is the auto-start. For example, a fresh session in STATE_NONE triggers
            // callOnClick, which runs the idle branch above and calls play, while a session that
            // is already playing is left alone.
            if (mediaController.playbackState.state==PlaybackStateCompat.STATE_NONE || mediaController.playbackState.state==PlaybackStateCompat.STATE_STOPPED || mediaController.playbackState.state==PlaybackStateCompat.STATE_PAUSED) findViewById<ImageButton>(R.id.playButton).callOnClick()
        } catch (e: Exception) {
            toTreat(e)
        }
    }


    /**
     * The order matters. The view must exist before setContentView and onLoadingStarted, and
     * EventBus registration comes before the service start so that early track messages are
     * received.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try{
            super.onCreate(savedInstanceState)
            mViewMvc = MainRadioLauncherMvcImpl(WeakReference(layoutInflater), WeakReference(supportActionBar), WeakReference(this))
            setContentView(mViewMvc!!.getRootView())
            dialogsManager = DialogsManager(supportFragmentManager)
            EventBus.getDefault().register(this)
            if(mViewMvc!=null) mViewMvc!!.onLoadingStarted()
            // Without a network neither the service nor the browser is started, so no controller
            // is ever installed for this activity instance.
            if(!isNetworkAvailable(this)){
                if(dialogsManager!=null) this.dialogsManager!!.showDialogWithId(NoInternetDialog.newInstance(){dialogsManager?.dismissCurrentlyShownDialog()}, "")
            } else {
                // Only one flavor starts MusicService explicitly, and on Android O and later it
                // must use startForegroundService; the other flavors depend on the browser
                // connection to bind the service.
                if (BuildConfig.FLAVOR == Constantes.FLAVOR_KIF_RADIO_NAME) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(Intent(this, MusicService::class.java))
                    } else {
                        startService(Intent(this, MusicService::class.java))
                    }
                }
                // The null root hints argument means no extras are sent with the connection
                // request.
                mMediaBrowserCompat = MediaBrowserCompat(
                    this,
                    ComponentName(this, MusicService::class.java),
                    connectionCallback,
                    null
                )
                mMediaBrowserCompat.connect()
            }
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    override fun onBackPressed() {
        try{
            // Back does not leave directly. Confirming the dialog dismisses it and posts
            // DestroyEventMessage, whose handler pauses playback and finishes the activity.
            if(dialogsManager!=null) this.dialogsManager!!.showDialogWithId(LeaveAppDialog.newInstance(){dialogsManager?.dismissCurrentlyShownDialog(); EventBus.getDefault().post(DestroyEventMessage())}, "")
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    /**
     * Each cleanup step has its own try, so one failing step does not skip the others;
     * disconnecting a browser that onCreate never assigned is one such failure. super.onDestroy
     * runs last.
     */
    override fun onDestroy() {
        try {
            val mediaController = MediaControllerCompat.getMediaController(this)
            mediaController?.unregisterCallback(mControllerCallback)
        } catch (e: Exception) {
            toTreat(e)
        } finally {
            try{
                mMediaBrowserCompat.disconnect()
            } catch (e: Exception) {
                toTreat(e)
            }

            try{
                // Asks MusicService to stop once the browser has disconnected from it.
                stopService(Intent(this, MusicService::class.java))
            } catch (e: Exception) {
                toTreat(e)
            }

            try{
                EventBus.getDefault().unregister(this)
            } catch (e: Exception) {
                toTreat(e)
            }

            try{
                mViewMvc?.onDestroy()
            } catch (e: Exception) {
                toTreat(e)
            }
        }
        super.onDestroy()
    }

    /**
     * The menu is kept in menuElement, and true is returned even if inflation failed, so the menu
     * is still shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            menuElement = menu
            // Two flavors use a separate menu resource; every other flavor uses R.menu.menu.
            if (Constantes.FLAVOR_SLOWLY_RADIO == BuildConfig.FLAVOR || Constantes.FLAVOR_DEMO == BuildConfig.FLAVOR) menuInflater.inflate(R.menu.menu_slowly_radio, menu) else menuInflater.inflate(
                R.menu.menu,
                menu
            )
        } catch (e: Exception) {
            toTreat(e)
        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try{
            // Activate the navigation drawer toggle
            val drawerLayout = (mViewMvc as MainRadioLauncherMvcImpl).drawerLayoutWrapper
            // The drawer toggle is checked first, so the home button opens or closes the drawer
            // before the item ids below are compared.
            if(drawerLayout!=null && drawerLayout.drawerToggle!=null && drawerLayout.drawerToggle!!.onOptionsItemSelected(item)){
                return true
            } else {
                when (item.itemId) {
                    R.id.menu_alarm -> {
                        // From Android Q onward the alarm screen needs the draw-over-other-apps
                        // permission. If it is missing, the settings screen opens and the result
                        // comes back to onActivityResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (!Settings.canDrawOverlays(this)) {
                                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                                startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE)
                            } else {
                                AlarmActivity.start(this)
                                ActivityAnimations.animateZoom(this)
                            }
                        } else {
                            AlarmActivity.start(this)
                            ActivityAnimations.animateZoom(this)
                        }
                    }
                    R.id.menu_timer -> {
                        TimerActivity.start(this)
                        ActivityAnimations.animateZoom(this)
                    }
                    R.id.menu_playlist -> {
                        // In the demo flavor this item is consumed but does nothing.
                        if (Constantes.FLAVOR_DEMO != BuildConfig.FLAVOR) {
                            launchLastSongActivity()
                            ActivityAnimations.animateZoom(this)
                        }
                    }
                    R.id.menu_voter -> {
                        // Passes whatever metadata MusicService currently holds; each value is
                        // null when metadataUpdaterAsync is not set.
                        VoteWrapper().initFor(
                            WeakReference(this),
                            MusicService.metadataUpdaterAsync?.chanteurName,
                            MusicService.metadataUpdaterAsync?.songName,
                            MusicService.metadataUpdaterAsync?.songCoverBitmap
                        )
                    }
                    else -> return super.onOptionsItemSelected(item)
                }
                // Every handled id, including the demo no-op, reports the item as consumed.
                return true
            }
        } catch (e: Exception) {
            toTreat(e)
            // On error the item is still reported as consumed, so the superclass does not handle
            // it as well.
            return true
        }
    }

    override fun onStart() {
        try{
            super.onStart()
            // Paired with the unregister in onStop, so the view calls back only while the activity
            // is started.
            mViewMvc?.registerListener(this)
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    override fun onResume() {
        try{
            super.onResume()
            // Refreshes the title on each return to the foreground, using the same color rule as
            // the radio-change handler.
            val actionBar: ActionBarWrapper? = (mViewMvc as MainRadioLauncherMvcImpl).actionBarWrapper
            if(actionBar!=null) {
                val drawerLayoutWrapper = (mViewMvc as MainRadioLauncherMvcImpl).drawerLayoutWrapper
                val textColor: Int =
                    if (drawerLayoutWrapper != null && drawerLayoutWrapper.drawerAdapter != null) drawerLayoutWrapper.drawerAdapter!!.currentTextColor else
                        ContextCompat.getColor(this, R.color.White)
                actionBar.refreshTitle(textColor)
            }
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    override fun onStop() {
        try{
            super.onStop()
            mViewMvc?.unregisterListener(this)
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        try{
            super.onPostCreate(savedInstanceState)
            // Forwarded so the drawer wrapper can sync its toggle after the activity's own state
            // restore.
            var drawerLayout = (mViewMvc as MainRadioLauncherMvcImpl).drawerLayoutWrapper
            drawerLayout?.onPostCreate(savedInstanceState)
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        try{
            super.onConfigurationChanged(newConfig)
            val drawerLayout = (mViewMvc as MainRadioLauncherMvcImpl).drawerLayoutWrapper
            // Forwarded so the drawer wrapper can adapt to the new configuration.
            drawerLayout?.onConfigurationChanged(newConfig)
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    private fun launchTopSongActivity() {
        try{
            startActivity(Intent(this, TopSongActivity::class.java))
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    private fun launchLastSongActivity() {
        try{
            startActivity(Intent(this, LastSongActivity::class.java))
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try{
            super.onActivityResult(requestCode, resultCode, data)
            // Runs when the user returns from the overlay settings screen opened in
            // onOptionsItemSelected.
            if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // If the permission is still missing, a dialog says it is mandatory and the
                    // alarm screen is not opened.
                    if (!Settings.canDrawOverlays(this)) {
                            // A new dialog manager is created here rather than reusing the field,
                            // and its dismiss callback goes through this local instance.
                            val dialogsManager = DialogsManager(supportFragmentManager)
                            dialogsManager.showDialogWithId(MandatoryPermissionForAlarm.newInstance(){dialogsManager.dismissCurrentlyShownDialog()}, "")
                    } else {
                        AlarmActivity.start(this)
                        ActivityAnimations.animateZoom(this)
                    }
                } else {
                    AlarmActivity.start(this)
                    ActivityAnimations.animateZoom(this)
                }
            }
        } catch (e: Exception) {
            toTreat(e)
        }
    }
}
