/*
 * Shows a splash screen whose window styling depends on the build flavor, then runs two delayed
 * steps on the main looper each time it resumes: a drop-out animation of the central view at 200
 * ms and a permission check at 4000 ms. onPause removes whichever steps have not run yet, so they
 * only complete while the screen stays in the foreground. Once every requested permission is
 * granted, or at once below API 23, onPermissionValidated starts the flavor's next activity, for
 * some flavors starting MusicService first, and finishes the splash.
 */
package com.Torletor.radioenjoy80.ui.splashscreen

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.Torletor.radioenjoy80.library.animations.ActivityAnimations
import com.Torletor.radioenjoy80.library.dialogs.DialogsManager
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.textviewfonts.TextViewLobster
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import com.Torletor.radioenjoy80.ui.radioselections.RadioSelectionActivity
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.karumi.dexter.Dexter
import com.karumi.dexter.DexterBuilder
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

class SplashScreen: AppCompatActivity() {

    /**
     * Built in the second splash step before any use; being lateinit, reading it before that step
     * runs would throw.
     */
    lateinit var dexterPermission: DexterBuilder.Permission
    /**
     * FOREGROUND_SERVICE is only added from API 28, where that permission first exists; on an API
     * 26 device the array holds just INTERNET and WAKE_LOCK.
     */
    val permissionsToAsk: Array<String> = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { arrayOf(Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WAKE_LOCK)  } else { arrayOf(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK)  }
    /**
     * Built from the support fragment manager at the end of onCreate.
     */
    private lateinit var mDialogsManager: DialogsManager
    /**
     * Posts the two splash steps; kept so that onPause can drop the steps not yet run.
     */
    private lateinit var newFlowMainLooper: Handler

    /**
     * The whole setup is wrapped so that any exception is printed and swallowed; statements after
     * the failing one are then skipped for this creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_splashscreen)
            val mTextViewVersionNumber = findViewById<TextViewLobster>(R.id.splashscreen_version_number)
            // The version text is fixed in code and substituted into the resource's format string,
            // so it must be changed here when the app version changes.
            mTextViewVersionNumber.text = String.format(
                getString(R.string.activity_splashscreen_loading_version),
                "2.0.11"
            )

            // Window bar colors and the system-bar background flag only exist from API 21, so
            // older devices keep the theme's default window.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The flavor is fixed when the app is built, so exactly one branch of this choice
                // and of onPermissionValidated applies to a given build.
                if(BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO ||
                    BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {

                    // These flavors draw a gradient as the window background and make both system
                    // bars transparent, so the gradient shows behind them.
                    val drawableGradients: Drawable? = ContextCompat.getDrawable(this, R.drawable.slowly_gradient_splahscreen)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                    window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                    window.setBackgroundDrawable(drawableGradients)

                } else {

                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        val drawableGradients: Drawable? = ContextCompat.getDrawable(this, R.drawable.slowly_gradient_action_bar)
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                        window.setBackgroundDrawable(drawableGradients)
                    }

                    // This background replaces the gradient set just above, so for these flavors
                    // the window ends up dark while the bars stay transparent.
                    val color = ContextCompat.getColor(this, android.R.color.background_dark)
                    val colorDrawable = ColorDrawable(color)
                    window.setBackgroundDrawable(colorDrawable)
                }
            }

            supportActionBar!!.hide()
            val manager = supportFragmentManager
            mDialogsManager = DialogsManager(manager)

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onResume() {
        try {
            super.onResume()

            // Only these two flavors load the app icon into the animated view, and they do it on
            // every resume, before the animation that runs on that same view.
            if (BuildConfig.FLAVOR == Constantes.FLAVOR_KIF_RADIO_NAME || BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40) {
                Glide.with(this).load(R.drawable.icon_app).into(findViewById<ImageView>(R.id.viewToAnimate))
            }

            // Both steps are posted on the main looper from each onResume. onPause drops those
            // not yet run, so leaving the splash starts nothing and resuming starts the pair over.
            newFlowMainLooper = Handler(mainLooper)
            // The 3000 ms animation starts at 200 ms and ends near 3200 ms, so it is over before
            // the permission step at 4000 ms.
            val runnableFlow1 = Runnable {
                try {
                    YoYo.with(Techniques.DropOut).duration(3000).playOn(findViewById(R.id.viewToAnimate))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val runnableFlow2 = Runnable {
                try {
                    // The handler already runs this on the main looper, and runOnUiThread runs the
                    // block at once when called from the UI thread, so no extra delay is added.
                    runOnUiThread {
                        try {
                            // Runtime permission prompts exist only from API 23; below that the
                            // permissions are granted at install, so the flow goes straight on.
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                try {
                                    dexterPermission = Dexter.withContext(this@SplashScreen)
                                    dexterPermission.withPermissions(*permissionsToAsk).withListener(object :
                                        MultiplePermissionsListener {
                                        // Moves on only when every permission is granted; if any
                                        // is denied, nothing is started and the splash stays on
                                        // screen until it is resumed again, which re-posts both
                                        // steps.
                                        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                                            try {
                                                if (report.areAllPermissionsGranted()) {
                                                    onPermissionValidated()
                                                }
                                            } catch (exception: Exception) {
                                                exception.toTreat()
                                            }
                                        }

                                        override fun onPermissionRationaleShouldBeShown(
                                            permissions: MutableList<PermissionRequest>,
                                            token: PermissionToken
                                        ) {
                                            try {
                                                // Continues the request without showing a rationale,
                                                // so the system dialog is shown again instead of an
                                                // explanation.
                                                token.continuePermissionRequest()
                                            } catch (exception: Exception) {
                                                exception.toTreat()
                                            }
                                        }
                                    }).onSameThread().check()
                                } catch (exception: Exception) {
                                    exception.toTreat()
                                }
                            } else {
                                onPermissionValidated()
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            // Delays are in milliseconds from this resume: animation at 200, permission check at
            // 4000.
            newFlowMainLooper.postDelayed(runnableFlow1, 200)
            newFlowMainLooper.postDelayed(runnableFlow2, 4000)
        } catch(exception : Exception) {
            exception.toTreat()
        }
    }

    override fun onPause() {
        try {
            super.onPause()
            // A null token removes every pending callback and message of this handler, which drops
            // both splash steps if they have not run yet.
            newFlowMainLooper.removeCallbacksAndMessages(null)
        } catch (exception: Exception) {
            exception.toTreat()
        }
    }

    /**
     * Picks the next screen from the build flavor; if the flavor matches none of these branches,
     * nothing starts and the splash stays open. Each branch calls finish so that Back from the
     * next screen does not return here.
     */
    fun onPermissionValidated() {
        try {
            if (BuildConfig.FLAVOR == Constantes.FLAVOR_KIF_RADIO_NAME) {
                startActivity(Intent(this, RadioSelectionActivity::class.java))
                finish()

            }else if(BuildConfig.FLAVOR == Constantes.FLAVOR_ENJOY_80_NAME) {
                // From API 26 a service started from this point has to go through
                // startForegroundService, which requires the service to call startForeground
                // shortly after it starts; older versions use a plain start.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, MusicService::class.java))
                } else {
                    startService(Intent(this, MusicService::class.java))
                }
                // The service is started before the player screen opens, so it is already running
                // when MainRadioLauncher appears.
                startActivity(Intent(this, MainRadioLauncher::class.java))
                finish()

            }else if(BuildConfig.FLAVOR == Constantes.FLAVOR_BBR_HITS_40) {
                startActivity(Intent(this, RadioSelectionActivity::class.java))
                finish()

            }else if(BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO) {
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, MusicService::class.java))
                } else {
                    startService(Intent(this, MusicService::class.java))
                }
                startActivity(Intent(this, MainRadioLauncher::class.java))
                // Called between startActivity and finish, so it takes effect on the switch from
                // the splash to MainRadioLauncher.
                ActivityAnimations.animateZoom(this)
                finish()

            }else if(BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, MusicService::class.java))
                } else {
                    startService(Intent(this, MusicService::class.java))
                }
                startActivity(Intent(this, MainRadioLauncher::class.java))
                ActivityAnimations.animateZoom(this)
                finish()
            }
        } catch (exception: Exception) {
            exception.toTreat()
        }
    }
}
