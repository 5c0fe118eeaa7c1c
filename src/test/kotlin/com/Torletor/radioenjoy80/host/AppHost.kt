package com.Torletor.radioenjoy80.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.os.Process
import androidx.media.MediaBrowserServiceCompat
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.shared.eventbus.DestroyEventMessage
import com.google.firebase.FirebaseApp
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import station.StationServer
import java.io.File
import java.net.ContentHandler
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/**
 * Does the phone's part around the app under Robolectric, and nothing of the app's own work:
 * installs the manifest's content providers and grants its permissions as an install would,
 * creates the services the app starts or binds and hands them their intents, builds the activities
 * it starts, and lets time run. Tests and the start share it; tests also get a station stand-in
 * whose clock they move on.
 */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so tearDown can end every activity a test built.
     */
    private val activities = ArrayList<ActivityController<*>>()
    private var service: ServiceController<MusicService>? = null
    /**
     * Grows by one for each delivered start, as the system numbers them.
     */
    private var startId = 0

    /** The tests' station: one track a minute of this clock, which only the tests move on. */
    val stationClock = AtomicLong()
    var station: StationServer? = null
        private set
    /**
     * The path is read once, relative to the working directory.
     */
    private val playlist = StationServer.readPlaylist(File("stubs/station/playlist.tsv"))

    fun boot(withStation: Boolean = true) {
        val info = app.packageManager.getPackageInfo(app.packageName,
            PackageManager.GET_PROVIDERS or PackageManager.GET_PERMISSIONS)
        // a new process: Firebase starts again with this test's application
        FirebaseApp.clearInstancesForTest()
        // Each provider in the manifest is created under its authority, as an install would.
        info.providers?.forEach { Robolectric.setupContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>, it.authority) }
        // Every requested permission is granted, so permission checks in the app pass.
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        // Android's URL.getContent() gives the body's stream whatever its type; the JVM would
        // decode images into AWT objects instead
        try {
            // The factory can be set only once per JVM. Later boots hit an Error, which is
            // swallowed so they go on.
            URLConnection.setContentHandlerFactory { object : ContentHandler() {
                override fun getContent(connection: URLConnection) = connection.getInputStream()
            } }
        } catch (alreadySet: Error) {
        }
        // The system creates a bound service when the app first binds it
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), object : Binder() {
            // The service is created on the first query, and its own binder answers.
            override fun queryLocalInterface(descriptor: String) =
                musicService().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))!!.queryLocalInterface(descriptor)
        })
        // One station is started on the first boot and then kept for every later test.
        if (withStation && station == null) {
            // Each track lasts 60 000 ms of stationClock.
            station = StationServer(playlist, 60_000, clock = { stationClock.get() }).start()
        }
    }

    fun nextTrack() {
        // Moves the station one track on.
        stationClock.addAndGet(60_000)
    }

    /** The track the tests' station plays now. */
    fun playing(): StationServer.Track = playlist[(stationClock.get() / 60_000 % playlist.size).toInt()]

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        // setup() runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(cls, intent).also { activities.add(it) }.setup().get()
    }

    /** Builds the activity the app asked for last, as the system would. */
    fun openStarted(): Activity {
        // Each call consumes one started intent, so a second call gives the next one.
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity started")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The running MusicService, created as the system does on a start or a bind. */
    fun musicService(): MusicService {
        // Within a test, every start and bind gets this same instance until tearDown.
        service?.let { return it.get() }
        val controller = Robolectric.buildService(MusicService::class.java).create()
        service = controller
        return controller.get()
    }

    /** Hands each service start the app asked for to the service, as the system would. */
    private fun deliverStartedServices() {
        while (true) {
            // Drains every queued start; starts of other services are dropped.
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == MusicService::class.java.name) {
                musicService()
                // Flags are 0; startId counts 1, 2, 3… across the test.
                service!!.withIntent(intent).startCommand(0, ++startId)
            }
        }
    }

    /** Lets the main looper and the app's threads run for this long, in real time. */
    fun runFor(millis: Long) = runUntil(millis) { false }

    fun runUntil(millis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        // Each round advances the looper 50 ms and sleeps 50 ms in real time, so runUntil(5_000)
        // polls done about 50 times.
        while (System.currentTimeMillis() < end) {
            deliverStartedServices()
            // Posts delayed on the main looper fire as its clock moves, while app threads get the
            // real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        // A condition met just at the deadline still counts.
        return done()
    }

    /** Ends what the test started: the app's own teardown, then the lifecycles the system ends. */
    fun tearDown() {
        // Lets the app run its own shutdown before the system ends the lifecycles.
        if (MusicService.isRunning) EventBus.getDefault().post(DestroyEventMessage())
        runFor(100)
        // Skips activities already destroyed, so none is destroyed twice.
        activities.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        activities.clear()
        service?.destroy()
        service = null
        runFor(100)
        // the next test starts as a new process would
        MusicService.metadataUpdaterAsync = null
        // These statics outlive the test, so they are reset here.
        MusicService.mMediaSession = null
    }
}
