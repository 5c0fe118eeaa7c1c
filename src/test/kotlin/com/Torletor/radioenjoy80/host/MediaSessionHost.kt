/*
 * Connects media controllers to sessions within one Robolectric process. Every session built
 * through the three-argument constructor registers itself, and a controller finds its session by
 * matching session tokens. Transport controls and media buttons are replayed on that session's own
 * dispatch methods by reflection. Metadata set on a session is kept in its shadow and read back by
 * the controller's shadow.
 */
package com.Torletor.radioenjoy80.host

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.ref.WeakReference

/**
 * The phone's media session service, which Robolectric lacks: sessions and controllers live in
 * this process, but nothing carries a controller's transport controls and media buttons to its
 * session, nor the session's metadata back to the controller. These shadows (named in
 * robolectric.properties) do that part, as the system does, and nothing more.
 */
object MediaSessionHost {
    /**
     * Weak references, so registering keeps no session alive; cleared entries are skipped on
     * lookup.
     */
    private val sessions = ArrayList<WeakReference<MediaSession>>()

    /**
     * Every access to the list holds its lock.
     */
    fun register(session: MediaSession) = synchronized(sessions) { sessions.add(WeakReference(session)) }

    fun sessionFor(controller: MediaController): MediaSession? = synchronized(sessions) {
        // Of the sessions with an equal token, the last registered wins; the result is null if
        // none match.
        sessions.mapNotNull { it.get() }.lastOrNull { it.sessionToken == controller.sessionToken }
    }

    /** Hands a command to the session behind the controller, as the system would. */
    fun dispatch(controller: MediaController, command: String, vararg args: Any) {
        // Without a matching session the command is dropped and nothing is reported.
        val session = sessionFor(controller) ?: return
        // The caller is this process; a null package name becomes an empty string.
        val caller = RemoteUserInfo(controller.packageName ?: "", Process.myPid(), Process.myUid())
        // Parameter types come from the arguments' runtime classes, so a call works only when they
        // equal the declared types exactly: no subclasses, and no primitives, which would arrive
        // boxed.
        val types = arrayOf<Class<*>>(RemoteUserInfo::class.java) + args.map { it.javaClass }
        MediaSession::class.java.getDeclaredMethod(command, *types).apply { isAccessible = true }
            .invoke(session, caller, *args)
    }
}

@Implements(MediaSession::class)
class ShadowHostMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    var metadata: MediaMetadata? = null
        private set

    /** The constructor MediaSessionCompat uses from API 29 on. */
    @Implementation
    fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        // Runs the real constructor before registering, so the token the lookup compares already
        // exists.
        Shadow.invokeConstructor(MediaSession::class.java, session,
            ClassParameter.from(Context::class.java, context), ClassParameter.from(String::class.java, tag),
            ClassParameter.from(Bundle::class.java, sessionInfo))
        MediaSessionHost.register(session)
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        // Only stored in the shadow; getMetadata on the controller's side reads it from here.
        this.metadata = metadata
    }
}

@Implements(MediaController::class)
class ShadowHostMediaController : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    /**
     * Returns null when no registered session matches the controller.
     */
    @Implementation
    override fun getMetadata(): MediaMetadata? =
        MediaSessionHost.sessionFor(controller)?.let { Shadow.extract<ShadowHostMediaSession>(it).metadata }

    @Implementation
    fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        // The key event travels inside an ACTION_MEDIA_BUTTON intent. True is returned even when
        // no session was found.
        MediaSessionHost.dispatch(controller, "dispatchMediaButton",
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent))
        return true
    }
}

/**
 * Named by class name because TransportControls is an inner class of MediaController.
 */
@Implements(className = "android.media.session.MediaController\$TransportControls")
class ShadowHostTransportControls {
    @RealObject
    private lateinit var controls: Any

    /**
     * this$0 is the inner class's reference to its enclosing instance, here the owning
     * MediaController.
     */
    private fun controller(): MediaController = ReflectionHelpers.getField(controls, "this\$0")

    /**
     * These commands carry no arguments, so only the caller reaches the session's method.
     */
    @Implementation
    fun play() = MediaSessionHost.dispatch(controller(), "dispatchPlay")

    @Implementation
    fun pause() = MediaSessionHost.dispatch(controller(), "dispatchPause")

    @Implementation
    fun stop() = MediaSessionHost.dispatch(controller(), "dispatchStop")
}
