/*
 * Builds and updates the main radio screen from a layout inflated through weak references to the
 * inflater, action bar and activity. The init block inflates the root view, sets up the action bar
 * and drawer wrappers, draws a blurred background, sizes two description wrappers and, for two
 * flavors, applies a gradient to the window and action bar. onLoadingStarted and onLoadingEnded
 * swap the content container and the circular progress bar. onTrackUpdatedWith writes artist and
 * title, loads the picture into several image views, derives a background and text color pair,
 * tints views, window and action bar by flavor, plays entry animations and passes the colors to
 * both wrappers. onDestroy clears the root view, and each method hands its exceptions to toTreat
 * instead of letting them escape.
 */
package com.Torletor.radioenjoy80.ui.main

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat

import com.Torletor.radioenjoy80.library.extensions.getScreenSize
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.getCurrentRadioFor
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.common.mvcviews.BaseViewMvc
import com.Torletor.radioenjoy80.shared.utilities.ColorUtil
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.ui.main.actionbar.ActionBarWrapper
import com.Torletor.radioenjoy80.ui.main.drawer.DrawerLayoutWrapper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

import java.lang.ref.WeakReference
import java.util.Locale

import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * Only weak references are held, so once the inflater, action bar or activity is collected, get()
 * returns null; the ?. calls then skip their step, while each !! throws and lands in the catch of
 * the enclosing method.
 */
class MainRadioLauncherMvcImpl(
    val inflaterReference: WeakReference<LayoutInflater>,
    val supportActionBarReference: WeakReference<ActionBar?>,
    val activityReference: WeakReference<Activity?>
) : BaseViewMvc<MainRadioLauncherMvc.Listener>(), MainRadioLauncherMvc {

    /**
     * Created and initialised in init and recolored at the end of onTrackUpdatedWith; it stays
     * null if init fails before reaching it, and the ?. call there then skips it.
     */
    var drawerLayoutWrapper: DrawerLayoutWrapper? = null
    /**
     * Same lifecycle as drawerLayoutWrapper: built in init, refreshed with the text color on each
     * track update.
     */
    var actionBarWrapper: ActionBarWrapper? = null
    init {
        try {
            // The root view has to be set first, because findViewById, getContext and the drawer
            // wrapper below all read it; if the inflater is gone, null is passed.
            setRootView(inflaterReference.get()?.inflate(R.layout.activity_main, null, false))
            actionBarWrapper = ActionBarWrapper(supportActionBarReference, activityReference)
            actionBarWrapper?.init()
            // The drawer wrapper receives the freshly set root view in its own weak reference, so
            // it must be built after setRootView.
            drawerLayoutWrapper = DrawerLayoutWrapper(
                activityReference,
                supportActionBarReference,
                WeakReference(getRootView())
            )
            drawerLayoutWrapper?.init()
            activityReference.get()?.let {
                // Blur radius 15 with sampling 2 on the static background; onTrackUpdatedWith
                // later reuses the same view and transform with the track picture, so the look
                // stays the same when the source changes.
                Glide.with(it)
                    .load(R.drawable.background_activity)
                    .apply(RequestOptions.bitmapTransform(BlurTransformation(15, 2)))
                    .into(findViewById(R.id.backgroundImageView)!!)
            }
            // Minimum width is half of the x value from getScreenSize, with integer division: x =
            // 1081 gives 540; with no activity the elvis yields 0, and 0 / 2 = 0.
            findViewById<View>(R.id.descriptionSongTitleSubWrapper)?.let{
                it.minimumWidth =  (((activityReference.get()?.let { it1 ->
                    getScreenSize(
                        it1
                    )
                })?.x) ?: 0) / 2
            }
            // Same half-of-x rule for the subtitle wrapper, which the track update later colors
            // and fades in from the right.
            findViewById<View>(R.id.descriptionSongSubTitleWrapper)?.let{
                it.minimumWidth =  ((((activityReference.get()?.let { it1 ->
                    getScreenSize(
                        it1
                    )
                })?.x) ?: 0) / 2)
            }
            // Gradient styling applies when the flavor is either of these two; the
            // track update repeats the same test so the style stays the same after each update.
            if (Constantes.FLAVOR_SLOWLY_RADIO == BuildConfig.FLAVOR || Constantes.FLAVOR_DEMO == BuildConfig.FLAVOR) {
                // Status bar color, navigation bar color and the window background calls need API
                // 21; older devices get only the action bar gradient below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activityReference.get()!!.window.let {
                        val drawable =
                            ContextCompat.getDrawable(
                                activityReference.get()!!,
                                R.drawable.slowly_gradient_action_bar
                              )
                        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window draw the system bar
                        // backgrounds itself, so with both bars transparent the gradient set as
                        // the window background shows through them.
                        it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        it.statusBarColor = ContextCompat.getColor(
                            activityReference.get()!!,
                            android.R.color.transparent
                        )
                        it.navigationBarColor = ContextCompat.getColor(
                            activityReference.get()!!,
                            android.R.color.transparent
                        )
                        it.setBackgroundDrawable(drawable)
                    }
                }
                // The action bar gets its own drawable from a separate getDrawable call,
                // independent of the API level check.
                supportActionBarReference.get()?.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                        activityReference.get()!!,
                        R.drawable.slowly_gradient_action_bar
                    )
                )
            }
        } catch (e: Exception) {
            // A failure at any step, including a null from one of the !! reads, stops the
            // remaining setup; earlier steps stay applied.
            e.toTreat()
        }
    }

    /**
     * Hides the content container and shows the spinner; onLoadingEnded does the reverse on the
     * same two views, so calls are expected in pairs to bring the content back.
     */
    override fun onLoadingStarted() {
        try {
            findViewById<View>(R.id.relativeLayoutConteneur)?.visibility = View.GONE
            findViewById<View>(R.id.progressBarCirculate)?.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    override fun onLoadingEnded() {
        try {
            findViewById<View>(R.id.relativeLayoutConteneur)?.visibility = View.VISIBLE
            findViewById<View>(R.id.progressBarCirculate)?.visibility = View.GONE
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    /**
     * Steps run in a fixed order and share one color pair: texts, images, colors, icons, app name,
     * animations, window and action bar, then the wrappers. An exception at any step, such as a
     * missing view hit by !!, abandons every step after it.
     */
    override fun onTrackUpdatedWith(
        artistName: String?,
        songName: String?,
        picture: Bitmap?
    ) {
        try {
            // Skip the refresh only when both the title and the artist are already shown
            if (findViewById<TextView>(R.id.coverName)?.text == songName &&
                    findViewById<TextView>(R.id.chanteurName)?.text == artistName) { return }

            // These writes come before the colors are derived, so the next call's early-return
            // check compares against the values set here.
            findViewById<TextView>(R.id.coverName)?.text = songName
            findViewById<TextView>(R.id.chanteurName)?.text = artistName
            // The same picture value feeds the cover, the blurred background and largeIcon.
            Glide.with(findViewById<View>(R.id.cover)!!)
                .load(picture)
                .into(findViewById(R.id.cover)!!)

            Glide.with(findViewById<View>(R.id.backgroundImageView)!!)
                .load(picture)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(15, 2)))
                .into(findViewById(R.id.backgroundImageView)!!)

            // A null picture takes its colors from the station icon, as the notification does
            val color = ColorUtil.getColor(picture ?: BitmapFactory.decodeResource(getContext()!!.resources,
                    getCurrentRadioFor(getRxSharedPrefForContext(getContext()!!)).iconDrawable))
            // Index 0 serves as the background color and index 1 as the text color for the rest of
            // this method and for both wrappers.
            val backgroundColor = color[0]
            val textColor = color[1]
            findViewById<View>(R.id.musicControlsWrapper)?.setBackgroundColor(backgroundColor)
            findViewById<View>(R.id.coverWrapper)?.setBackgroundColor(backgroundColor)
            // Non-slowly flavors color the subtitle wrapper and tint the play button; the slowly
            // flavor colors descriptionSongTitleSubWrapper instead and leaves the play button
            // untinted. Both tint coverName.
            if (Constantes.FLAVOR_SLOWLY_RADIO != BuildConfig.FLAVOR) {
                findViewById<View>(R.id.descriptionSongSubTitleWrapper)?.setBackgroundColor(
                    backgroundColor
                )
                findViewById<ImageButton>(R.id.playButton)?.setColorFilter(textColor)
                findViewById<TextView>(R.id.coverName)?.setTextColor(textColor)
            } else {
                findViewById<View>(R.id.descriptionSongTitleSubWrapper)?.setBackgroundColor(
                    backgroundColor
                )
                findViewById<TextView>(R.id.coverName)?.setTextColor(textColor)
            }

            Glide.with(findViewById<View>(R.id.largeIcon)!!)
                .load(picture)
                .into(findViewById(R.id.largeIcon)!!)

            findViewById<TextView>(R.id.title)?.setTextColor(textColor)
            findViewById<TextView>(R.id.subtitle)?.setTextColor(textColor)
            // foregroundImage is tinted with the background color, while title and subtitle above
            // take the text color.
            findViewById<ImageView>(R.id.foregroundImage)?.setColorFilter(backgroundColor)
            findViewById<TextView>(R.id.title)?.text = songName
            findViewById<TextView>(R.id.subtitle)?.text = artistName
            // smallIcon shows the fixed ic_music drawable on every update, not the picture, and is
            // tinted with textColor further down.
            Glide.with(findViewById<View>(R.id.smallIcon)!!)
                .load(R.drawable.ic_music)
                .into(findViewById(R.id.smallIcon)!!)

            // For these two flavors the app name is the current station's name string, upper-cased
            // with the default locale; every other flavor shows the app_name resource.
            if (BuildConfig.FLAVOR == Constantes.FLAVOR_KIF_RADIO_NAME ||
                BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40
            ) {
                // If the activity is gone the name text keeps its previous value, but textColor is
                // still applied below.
                activityReference.get()?.let { activity ->
                    findViewById<TextView>(R.id.appName)?.text =
                        getContext()!!
                            .getString(getCurrentRadioFor(getRxSharedPrefForContext(activity)).name)
                            .uppercase(Locale.getDefault())
                }
            } else {
                findViewById<TextView>(R.id.appName)?.text =
                    getContext()!!.getString(R.string.app_name)
            }


            findViewById<TextView>(R.id.appName)?.setTextColor(textColor)
            findViewById<ImageView>(R.id.smallIcon)?.setColorFilter(textColor)
            // The loading wrapper and content_frame are separate from the views toggled by
            // onLoadingStarted and onLoadingEnded, and are switched only here once a track
            // arrives.
            findViewById<View>(R.id.loadingViewElementWrapper)?.visibility = View.GONE
            findViewById<View>(R.id.content_frame)?.visibility = View.VISIBLE

            // Posting to the main looper starts the animations on a later pass of the UI message
            // queue, after the view changes above; the inner try-catch is needed because the
            // runnable runs outside this method's catch.
            Handler(Looper.getMainLooper()).post {
                try {
                    // All three animations start together: subtitle fades in from the right and
                    // title from the left over 3000 ms, while the cover takes 4000 ms with RollIn,
                    // or ZoomIn for the slowly flavor.
                    YoYo.with(Techniques.FadeInRight)
                        .duration(3000)
                        .playOn(findViewById<View>(R.id.descriptionSongSubTitleWrapper))
                    YoYo.with(Techniques.FadeInLeft)
                        .duration(3000)
                        .playOn(findViewById<View>(R.id.descriptionSongTitleWrapper))
                    if (Constantes.FLAVOR_SLOWLY_RADIO != BuildConfig.FLAVOR) {
                        YoYo.with(Techniques.RollIn)
                            .duration(4000)
                            .playOn(findViewById<View>(R.id.coverWrapper))
                    } else {
                        YoYo.with(Techniques.ZoomIn)
                            .duration(4000)
                            .playOn(findViewById<View>(R.id.coverWrapper))
                    }
                } catch (e: Exception) {
                    e.toTreat()
                }
            }

            // Flavors other than slowly and demo tint the window and action bar with a solid
            // ColorDrawable of the track's background color; those two get the gradient drawable
            // instead.
            if (Constantes.FLAVOR_SLOWLY_RADIO != BuildConfig.FLAVOR &&
                Constantes.FLAVOR_DEMO != BuildConfig.FLAVOR
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activityReference.get()!!.window.let {
                        it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        it.statusBarColor =
                            ContextCompat.getColor(
                                activityReference.get()!!,
                                android.R.color.transparent)
                        it.navigationBarColor =
                            ContextCompat.getColor(
                                activityReference.get()!!,
                                android.R.color.transparent
                            )
                        // The window background turns into the picture's background color, so it
                        // changes with each track.
                        it.setBackgroundDrawable(ColorDrawable(backgroundColor))
                    }
                }
                supportActionBarReference.get()?.setBackgroundDrawable(ColorDrawable(backgroundColor))

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activityReference.get()!!.window.let {
                        val drawable =
                            ContextCompat.getDrawable(
                                activityReference.get()!!,
                                R.drawable.slowly_gradient_action_bar
                            )
                        it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        it.statusBarColor =
                            ContextCompat.getColor(
                                activityReference.get()!!,
                                android.R.color.transparent
                            )
                        it.navigationBarColor =
                            ContextCompat.getColor(
                                activityReference.get()!!,
                                android.R.color.transparent
                            )
                        it.setBackgroundDrawable(drawable)
                    }
                }
                supportActionBarReference.get()?.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                        activityReference.get()!!,
                        R.drawable.slowly_gradient_action_bar
                    )
                )
            }

            // Wrappers are recolored last, with the same pair used for the views above.
            actionBarWrapper?.refreshTitle(textColor)
            drawerLayoutWrapper?.updateWith(textColor, backgroundColor)
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    /**
     * Only the root view is released here; drawerLayoutWrapper and actionBarWrapper keep whatever
     * they hold.
     */
    override fun onDestroy() {
        try {
            setRootView(null)
        } catch (e: Exception) {
            e.toTreat()
        }
    }

}
