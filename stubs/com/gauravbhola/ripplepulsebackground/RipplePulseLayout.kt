package com.gauravbhola.ripplepulsebackground

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout

/**
 * Stand-in for the RipplePulseLayout library, which no registry here serves: a RelativeLayout
 * whose ripple is a pulse of its own transparency, started and stopped by the two calls the app
 * makes.
 */
class RipplePulseLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    private val pulse = AlphaAnimation(1f, 0.4f).apply {
        duration = 1000
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    fun startRippleAnimation() {
        startAnimation(pulse)
    }

    fun stopRippleAnimation() {
        clearAnimation()
    }
}
