/*
 * Runs a streaming radio player as a foreground media browser service: an ExoPlayer instance plays
 * the current station's stream URL, a MediaSessionCompat takes transport controls and media
 * buttons, and a notification shows the track and play state. Control arrives through the session
 * callback, the headphone-unplug receiver and EventBus messages, and these mostly end in the
 * private play(), pause() and stop() helpers, which drive the player and then publish the matching
 * state to the session. Track titles come either from ICY stream metadata for two build flavors or
 * from a separate updater thread and executor for the others, and both paths can end as a
 * CurrentTrackUpdatedMessage that redraws the notification. The companion flag isRunning gates
 * playback restarts and notification refreshes, and destroyService() clears it first so that
 * stop() releases the session. Nearly every step is wrapped so that failures go to toTreat()
 * instead of propagating.
 */
package com.Torletor.radioenjoy80.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.app.ServiceCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.Torletor.radioenjoy80.UpdateCoverAndTitleAsyncExecutor
import com.Torletor.radioenjoy80.UpdateCoverAndTitleThread
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.getCurrentRadioFor
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.eventbus.CurrentRadioUpdatedMessage
import com.Torletor.radioenjoy80.shared.eventbus.CurrentTrackUpdatedMessage
import com.Torletor.radioenjoy80.shared.eventbus.DestroyEventMessage
import com.Torletor.radioenjoy80.shared.notification.GLOBAL_NOTIFICATION_BASE_ID
import com.Torletor.radioenjoy80.shared.notification.getNotificationBuilderForAndroidVersion
import com.Torletor.radioenjoy80.shared.notification.clearSongNotification
import com.Torletor.radioenjoy80.shared.notification.createSongNotificationWith
import com.Torletor.radioenjoy80.shared.notification.getSongNotificationWith
import com.Torletor.radioenjoy80.shared.notification.updateNotificationWith
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Startup in onCreate builds the player, extractor, attributes, noisy receiver, session and
 * foreground notification in that order; teardown runs through destroyService(), reached from
 * either the DestroyEventMessage or onDestroy.
 */
class MusicService: MediaBrowserServiceCompat() {

    /**
     * Null between stop() and the next play(); play() rebuilds it through initializePlayer(), so
     * every other use goes through safe calls.
     */
    private var mExoPlayer: SimpleExoPlayer? = null
    /**
     * Kept outside the instance, so the session, the running flag and the metadata updater are
     * shared across service objects and readable from other classes.
     */
    companion object {

        /**
         * Assigned in onCreate once the session is configured and active; released in stop() only
         * when isRunning is already false.
         */
        var mMediaSession: MediaSessionCompat? = null
        /**
         * Set true at the start of onCreate and false at the start of destroyService(); onDestroy
         * reads it to skip a second teardown, and play() and pause() read it to skip notification
         * updates.
         */
        var isRunning: Boolean = false
        var metadataUpdaterAsync: UpdateCoverAndTitleAsyncExecutor? = null


    }
    /**
     * Built by initializeExtractor() in onCreate; extractMediaSourceFromUri() reads it, so a play
     * before that step hits the uninitialized lateinit and throws.
     */
    private lateinit var mExtractorFactory: ExtractorMediaSource.Factory
    /**
     * Used only in onCreate to publish the initial session state listing the allowed transport
     * actions.
     */
    private lateinit var mStateBuilder: PlaybackStateCompat.Builder
    /**
     * onGetRoot hands this id to every client and onLoadChildren answers with no items, so
     * browsing clients can connect but see an empty tree.
     */
    private val MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id"
    private var mAttrs: AudioAttributes? = null //automatically handles audiofocus
    /**
     * Receives transport controls and media buttons from the session set up in onCreate; each
     * handler catches its own exceptions and passes them to toTreat().
     */
    private val mMediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            try {
                super.onPlay()
                // After a stop the player is null, and play() builds a new one
                if (isRunning) {
                    val rxSharedPreferences: RxSharedPreferences =
                        RxSharedPreferences.create(PreferenceManager.getDefaultSharedPreferences(this@MusicService))
                    // The station URL is read from preferences on each play, so a station saved
                    // since the last play is the one that starts.
                    val uri =
                        Uri.parse(
                            getCurrentRadioFor(getRxSharedPrefForContext(this@MusicService)).stationUrl
                        )
                    val mediaSource= extractMediaSourceFromUri(
                        uri
                    )
                    this@MusicService.play(mediaSource)

                    // Stores the current time in whole seconds: 1,234,567 ms divided by 1000 gives
                    // 1,234, as integer division drops the remainder.
                    rxSharedPreferences.getLong(Constantes.SHARED_PREF_LAST_PAUSE_TIMESTAMP)
                        .set(System.currentTimeMillis() / 1000)
                }
            } catch (e: Exception) {
                e.toTreat()
            }
        }

        override fun onPause() {
            try {
                super.onPause()
                pause()
            } catch (e: Exception) {
                e.toTreat()
            }
        }

        // No custom actions or commands are handled here; both defer to the base callback.
        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)
        }

        override fun onCommand(command: String?, args: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, args, cb)
        }

        // Handles key presses itself instead of deferring to the base callback; only ACTION_DOWN
        // is acted on, so the matching key-up of the same press does nothing.
        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            try {
                // A missing intent or key event makes this cast throw; the catch below reports it
                // and the event is still returned as handled.
                val event = mediaButtonEvent?.extras?.get(Intent.EXTRA_KEY_EVENT) as KeyEvent
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (event.keyCode) {
                        // Same steps as onPlay(): restart the stream from the current station URL
                        // and record the timestamp, only while the service is running.
                        KeyEvent.KEYCODE_MEDIA_PLAY -> if (isRunning) {
                            val rxSharedPreferences: RxSharedPreferences =
                                RxSharedPreferences.create(PreferenceManager.getDefaultSharedPreferences(this@MusicService))
                            val uri =
                                Uri.parse(
                                    getCurrentRadioFor(getRxSharedPrefForContext(this@MusicService)).stationUrl
                                )
                            play(extractMediaSourceFromUri(uri))
                            rxSharedPreferences.getLong(Constantes.SHARED_PREF_LAST_PAUSE_TIMESTAMP)
                                .set(System.currentTimeMillis() / 1000)
                        }
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> pause()
                        // A headset's single button toggles
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> if (mExoPlayer?.playWhenReady == true) pause() else onPlay()
                    }
                }
            } catch (e: Exception) {
                e.toTreat()
            }
            // Returning true tells the session the button was consumed, for every key code,
            // including those not matched above.
            return true
        }

        override fun onStop() {
            try {
                super.onStop()
                stop()
            } catch (e: Exception) {
                e.toTreat()
            }
        }
    }

    /**
     * Registered in initNoisyReceiver() and unregistered in destroyService(); it pauses on every
     * broadcast it receives, and its filter admits only the becoming-noisy action.
     */
    private val mNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { //Pause the playback
            try {
                pause()
            } catch (e: Exception) {
                e.toTreat()
            }
        }
    }

    /**
     * POSTING mode runs this on the thread that posted, so the post from the metadata listener in
     * initializePlayer() redraws the notification before post() returns.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: CurrentTrackUpdatedMessage) {
        try {
            // A missing title or artist falls back to the loading text and a missing cover to the
            // current station's icon; the playing flag comes from the state last published to the
            // session.
            getNotificationBuilderForAndroidVersion(this).createSongNotificationWith(
                this,
                event.songName ?: getString(R.string.chargement_en_cours),
                event.artistName ?: getString(R.string.chargement_en_cours),
                event.bitmapCover ?: BitmapFactory.decodeResource(
                    resources,
                    getCurrentRadioFor(getRxSharedPrefForContext(this)).iconDrawable
                ),
                mMediaSession?.controller?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
            )

        } catch (e: Exception) {
            e.toTreat()
        }
    }

    /**
     * A station change restarts playback with the newly selected station's URL.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: CurrentRadioUpdatedMessage?) {
        try {
            // Flavors other than these two get titles from the updater thread; the two listed rely
            // on ICY metadata parsed in initializePlayer().
            if (BuildConfig.FLAVOR != Constantes.FLAVOR_BBR_HITS_40 && BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO) {
                UpdateCoverAndTitleThread(this).start()
            }
            play(
                extractMediaSourceFromUri(
                    Uri.parse(
                            getCurrentRadioFor(getRxSharedPrefForContext(this)).stationUrl)
                )
            )
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: DestroyEventMessage?) {
        try {
            // The bus message leads into destroyService(), as does onDestroy when the system ends
            // the service without it.
            destroyService() }
        catch (e:Exception) { e.toTreat() }

    }

    private fun initNoisyReceiver() {
        try { //Handles headphones coming unplugged
            val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            registerReceiver(mNoisyReceiver, filter)
        }
        catch (e:Exception) { e.toTreat() }
    }

    /**
     * Media button intents delivered to the service are forwarded to the session, whose callback
     * handles them; START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaButtonReceiver.handleIntent(mMediaSession, intent)
        return Service.START_STICKY
    }

    override fun onCreate() {
        try {
            super.onCreate()
            // Registration and the running flag come before any setup, so bus messages reach this
            // instance and play() refreshes the notification; the extractor must exist before any
            // station is played.
            EventBus.getDefault().register(this)
            isRunning = true
            initializePlayer()
            initializeExtractor()
            initializeAttributes()
            initNoisyReceiver()
            // Create a MediaSessionCompat
            MediaSessionCompat(
                baseContext,
                "tag for debugging"

            ).let {
                // Declares that the session takes media buttons and transport controls, which the
                // callback set below handles.
                it.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                            or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                )
                mStateBuilder = PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                or PlaybackStateCompat.ACTION_PAUSE
                                or PlaybackStateCompat.ACTION_STOP
                                or PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                it.setPlaybackState(mStateBuilder.build())
                it.setCallback(mMediaSessionCallback)

                // Publishing the token lets browser clients connect to this session; it is set
                // before the session is activated.
                sessionToken = it.getSessionToken()
                it.isActive = true
                // Stored in the companion so other code and later service instances can reach the
                // session.
                mMediaSession = it
            }


            // The service is promoted to the foreground under the song notification's id. Until
            // the metadata updater has produced values, loading text and the station icon fill the
            // notification.
            startForeground(GLOBAL_NOTIFICATION_BASE_ID,
                getNotificationBuilderForAndroidVersion(this).getSongNotificationWith(
                    this,metadataUpdaterAsync?.songName?:getString(R.string.chargement_en_cours),
                    metadataUpdaterAsync?.chanteurName?:getString(R.string.chargement_en_cours),metadataUpdaterAsync?.songCoverBitmap?:BitmapFactory.decodeResource(
                        application.resources,
                        getCurrentRadioFor(getRxSharedPrefForContext(this)).iconDrawable
                    ),true)
                    .build())

            if (BuildConfig.FLAVOR != Constantes.FLAVOR_BBR_HITS_40 && BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO) {
                // The updater is kept in the companion object, so its last artist, title and cover
                // stay readable by the next service instance and are cancelled in destroyService().
                metadataUpdaterAsync=UpdateCoverAndTitleAsyncExecutor(this)
                // execute() starts the updater's background work; destroyService() cancels it with
                // interruption allowed.
                metadataUpdaterAsync?.execute()
            }

        } catch (e: Exception) {
            e.toTreat()
        }
    }

    /**
     * Every browse request gets a null result, matching the empty root from onGetRoot.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(null)
    }

    /**
     * Rebuilds the player after a stop, applies the media audio attributes, prepares the given
     * source and starts it, then marks the session playing at position 0 and speed 1.
     */
    private fun play(mediaSource: MediaSource) {
        try {

            if (mExoPlayer == null) {
                initializePlayer()
            }
            mExoPlayer?.let {
                if (mAttrs != null) {
                    initializeAttributes()
                }
                // Passing true lets ExoPlayer manage audio focus itself for this playback.
                it.setAudioAttributes(mAttrs!!, true)
                // Preparing with a new source replaces the one the player held, so a station
                // change switches streams on the same player.
                it.prepare(mediaSource)
                it.play()
                mMediaSession?.setPlaybackState(
                    PlaybackStateCompat.Builder().setState(
                        PlaybackStateCompat.STATE_PLAYING, 0, 1f
                    ).build()
                )
            }
            // The notification is refreshed only while the service is marked running, so it is not
            // rebuilt during or after destroyService().
            if (isRunning) {
                getNotificationBuilderForAndroidVersion(this).updateNotificationWith(
                    this,true
                )
            }
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    /**
     * Creates a fresh player on each call; onCreate calls it, and so does play() when the field is
     * null.
     */
    private fun initializePlayer() {
        try {
            mExoPlayer = SimpleExoPlayer.Builder(this).build()
            // Network wake mode holds wake and Wi-Fi locks while playing, so the stream keeps
            // loading with the screen off.
            mExoPlayer?.setWakeMode(C.WAKE_MODE_NETWORK) //WifiLock

            mExoPlayer?.addMetadataOutput(object : MetadataOutput {

                override fun onMetadata(metadata: Metadata) {

                    // One metadata object can carry several entries; only ICY stream info is read.
                    for (i in 0 until metadata.length()) {

                        val entry = metadata[i]

                        if (entry is IcyInfo) {

                            // Entries whose title equals this fixed text, compared
                            // case-sensitively, are skipped; a null title does not equal it and
                            // goes on, ending as the loading text below.
                            if (!entry.title
                                    .equals("www.kifradio.com", ignoreCase = false)
                            ) {

                                // Only these two flavors parse titles here; the others take them
                                // from the updater thread started in onCreate.
                                if (BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40 || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO)
                                {
                                    if (isRunning) {

                                        try {
                                            // The ICY title is "song-artist"; without a dash it
                                            // is all song
                                            val songName =
                                                if (BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO
                                                ) entry.title
                                                    ?.substringBefore("-")
                                                else "Démo song"
                                            // Example: "Song - Artist" gives "Song " and " Artist"
                                            // with the spaces kept; "Jingle" gives "Jingle" and an
                                            // empty artist, since substringAfter falls back to "";
                                            // a null title gives null for both.
                                            val artistName =
                                                if (BuildConfig.FLAVOR != Constantes.FLAVOR_DEMO
                                                ) entry.title
                                                    ?.substringAfter("-", "") else "Démo artiste"

                                            try {
                                                // Posting calls this service's
                                                // onMessageEvent(CurrentTrackUpdatedMessage) at
                                                // once, which redraws the notification with the
                                                // station icon as cover.
                                                EventBus.getDefault().post(
                                                    CurrentTrackUpdatedMessage(
                                                        artistName ?: getString(R.string.chargement_en_cours),
                                                        songName ?: getString(R.string.chargement_en_cours),
                                                        BitmapFactory.decodeResource(
                                                            resources,
                                                            getCurrentRadioFor(getRxSharedPrefForContext(this@MusicService)).iconDrawable
                                                        )
                                                    )
                                                )
                                            }
                                            catch (e:Exception) { e.toTreat() }

                                            // The same pair is also handed to
                                            // UpdateCoverAndTitleThread; the post above has its
                                            // own catch, so a failure there does not skip this
                                            // call.
                                            UpdateCoverAndTitleThread.sendTrackInfo(
                                                artistName ?:  getString(R.string.chargement_en_cours),
                                                songName ?:  getString(R.string.chargement_en_cours),
                                                this@MusicService
                                            )
                                        } catch (e: Exception) {
                                            e.toTreat()
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            })

        }
        catch (e:Exception) { e.toTreat() }
    }

    /**
     * Clearing playWhenReady stops output but keeps the player, unlike stop(); the session is
     * marked paused even when no player exists.
     */
    private fun pause() {
        try {
            if (mExoPlayer != null) {
                mExoPlayer?.playWhenReady = false
                if (Player.STATE_READY == mExoPlayer?.playbackState) {
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                }
            }
            mMediaSession?.setPlaybackState(
                PlaybackStateCompat.Builder().setState(
                    PlaybackStateCompat.STATE_PAUSED, 0, 1f
                ).build()
            )
            if (isRunning) {
                getNotificationBuilderForAndroidVersion(this).updateNotificationWith(
                    this,false
                )
            }
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    /**
     * The player is released and nulled, so the next play() builds a new one. The session is
     * released only when the service ends, so a transport stop keeps it for a later play.
     */
    private fun stop() {
        try {
            mMediaSession?.setPlaybackState(
                PlaybackStateCompat.Builder().setState(
                    PlaybackStateCompat.STATE_STOPPED, 0, 1f
                ).build()
            )
            if (mExoPlayer != null) {
                mExoPlayer?.playWhenReady = false
            }
            mExoPlayer?.release()
            mExoPlayer = null
            updatePlaybackState(PlaybackStateCompat.STATE_NONE)
            mMediaSession?.isActive = false
            // isRunning is false here only when called from destroyService(), which clears it
            // first; a transport stop leaves the session inactive but unreleased.
            if (!isRunning) mMediaSession?.release()
        }
        catch (e:Exception) { e.toTreat() }
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {

        // A non-null root accepts every client without checking clientPackageName or clientUid.
        return BrowserRoot(MY_EMPTY_MEDIA_ROOT_ID, null)
    }

    /**
     * Each step has its own catch, so one failure does not skip the rest; isRunning goes false
     * first, which makes stop() release the session and keeps play() and pause() from touching the
     * notification.
     */
    private fun destroyService() {
        try {
            isRunning = false
            try { metadataUpdaterAsync?.cancel(true)} catch (e:Exception) { e.toTreat() }
            try { stop() } catch (e:Exception) { e.toTreat() }
            try { unregisterReceiver(mNoisyReceiver) } catch (e:Exception) { e.toTreat() }
            try { EventBus.getDefault().unregister(this) } catch (e:Exception) { e.toTreat() }
            // DETACH keeps the notification shown after leaving the foreground; the next line then
            // clears it.
            try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH) } catch (e:Exception) { e.toTreat() }
            try { clearSongNotification(this) } catch (e:Exception) { e.toTreat() }
            // stopSelf() leads to onDestroy, where the cleared isRunning prevents a second
            // teardown.
            try { stopSelf() } catch (e:Exception) { e.toTreat() }
        }
        catch (e:Exception) { e.toTreat() }
    }

    override fun onDestroy() {
        try {
            // Skipped when destroyService() already ran, since it leaves isRunning false; this
            // covers a system stop that comes without a DestroyEventMessage.
            if (isRunning) destroyService()
            // The notification is cleared again either way; if reporting a failure here throws as
            // well, the method returns before super.onDestroy().
            try { clearSongNotification(this) } catch (e1: Exception) { try { e1.toTreat() } catch (e2: Exception) { e2.toTreat(); return } }
            try { super.onDestroy() } catch (e: Exception) { e.toTreat() }
        }
        catch (e:Exception) { e.toTreat() }
    }

    /**
     * Position 0 and speed 1.0 are used for every state passed in.
     */
    private fun updatePlaybackState(state: Int) {
        try { mMediaSession?.setPlaybackState(PlaybackStateCompat.Builder().setState(state, 0, 1.0f).build()) }
        catch (e: Exception) { e.toTreat() }
    }

    /**
     * Removing the app's task stops the service; onDestroy then runs the full teardown while
     * isRunning is still true.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        try {
            super.onTaskRemoved(rootIntent)
            stopSelf()
        }
        catch (e:Exception) { e.toTreat() }
    }

    /**
     * Media usage with music content type, applied in play() with audio focus handling turned on.
     */
    private fun initializeAttributes() {
        try {
            mAttrs = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build()
        }
        catch (e:Exception) { e.toTreat() }
    }

    private fun initializeExtractor() { // Produces DataSource instances through which media data is loaded.
         try {
             // Combines the app name from resources with platform and library details; the result
             // is sent on each stream request.
             val userAgent = Util.getUserAgent(baseContext, getString(R.string.user_agent))
             val mediaDataSourceFactory : DataSource.Factory= DefaultDataSourceFactory(this, userAgent )
             // DefaultExtractorsFactory lets the source detect the stream's container format from
             // the data itself.
             mExtractorFactory = ExtractorMediaSource.Factory(mediaDataSourceFactory)
                 .setExtractorsFactory(DefaultExtractorsFactory())
         }
         catch (e:Exception) { e.toTreat() }
     }

    /**
     * Each call creates a new source for the URI; play() prepares it, replacing any source the
     * player held.
     */
    private fun extractMediaSourceFromUri(uri: Uri): MediaSource {
        return mExtractorFactory.createMediaSource(uri)
    }

}
