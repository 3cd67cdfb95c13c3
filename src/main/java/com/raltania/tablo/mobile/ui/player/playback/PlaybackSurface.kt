/*
 * Inflates the player's playback layout into a CoordinatorLayout and exposes its video surface,
 * overlays and skip button to callers. The flags isBuffering, isCasting and closedCaptionsEnabled
 * apply their effects in their setters. Casting and captions share updateCaptionsVisibility, so
 * subtitles show only when captions are on and no cast session is active. fadeIn and fadeOut drive
 * the cover view's alpha through one shared animator, and each new fade replaces the one before
 * it. Cast artwork is loaded with Glide, and a repeated URI does not trigger a reload.
 */
package com.raltania.tablo.mobile.ui.player.playback

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.leanback.widget.VideoSurfaceView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.raltania.common.utils.MathUtil
import com.raltania.player.exoplayer.SubtitleViewWrapper
import com.raltania.tablo.mobile.databinding.MobileViewPlayerPlaybackSurfaceBinding
import com.raltania.tablo.ui.animateVisibility
import timber.log.Timber
import java.net.URI

class PlaybackSurface : CoordinatorLayout {

    private val binding: MobileViewPlayerPlaybackSurfaceBinding
    private var previousImageUri: URI? = null
    /**
     * Holds the fade currently running, so the next fade can cancel it.
     */
    private var fadeAnimator: ValueAnimator? = null

    val videoSurface: VideoSurfaceView
        get() = binding.surface

    val surfaceLayout: FrameLayout
        get() = binding.surfaceLayout

    val castOverlay: ViewGroup
        get() = binding.castOverlay

    val castImageOverlay: ImageView
        get() = binding.castOverlayImage

    val castingToLabel: TextView
        get() = binding.castingToLabel

    val bufferingOverlay: View
        get() = binding.bufferingOverlay

    val subtitleView: SubtitleViewWrapper
        get() = binding.subtitleView

    val surfaceCoverOverlay: View
        get() = binding.surfaceCoverOverlay

    val skipAheadButton: Button
        get() = binding.skipAheadButton

    /**
     * INVISIBLE rather than GONE keeps the overlay's space in the layout while it is hidden.
     */
    var isBuffering = false
        set(value) {
            field = value
            val visibility =
                if (value)
                    View.VISIBLE
                else
                    View.INVISIBLE

            binding.bufferingOverlay.animateVisibility(visibility)
        }

    /**
     * Swaps the video surface for the cast overlay. It then recomputes subtitle visibility,
     * because subtitles are suppressed while casting.
     */
    var isCasting = false
        set(value) {
            field = value
            videoSurface.visibility =
                if (value)
                    View.INVISIBLE
                else
                    View.VISIBLE

            castOverlay.visibility =
                if (value)
                    View.VISIBLE
                else
                    View.INVISIBLE

            updateCaptionsVisibility()
        }

    var closedCaptionsEnabled = false
        set(value) {
            field = value
            updateCaptionsVisibility()
        }

    constructor(context: Context) : super(context) {
        binding = MobileViewPlayerPlaybackSurfaceBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        binding = MobileViewPlayerPlaybackSurfaceBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        binding = MobileViewPlayerPlaybackSurfaceBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }

    /**
     * Raises the cover to full opacity so it hides the video. fadeIn lowers it to 0, and the cover
     * ends GONE.
     */
    fun fadeOut(onFinished: (() -> Unit)?) {
        fadeSurfaceCover(1f, onFinished = onFinished)
    }

    fun fadeIn(onFinished: (() -> Unit)?) {
        fadeSurfaceCover(0f, onFinished = onFinished)
    }

    fun setCastImageOverlayUri(uri: URI?) {
        // An unchanged URI returns early, including null followed by null, so the cross-fade does
        // not restart on every call.
        if (uri == previousImageUri) {
            return
        }

        previousImageUri = uri
        // A null URI clears the image view, so artwork from an earlier item does not stay on
        // screen.
        uri?.let {
            Glide
                .with(context)
                .load(it.toString())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(castImageOverlay)
        } ?: Glide.with(context).clear(castImageOverlay)
    }

    /**
     * The sizes are written straight into the existing layout params. Layout is requested on both
     * the parent and the frame so the new size takes effect.
     */
    fun applyVideoDimensions(width: Int, height: Int) {
        surfaceLayout.apply {
            layoutParams.width = width
            layoutParams.height = height
            parent.requestLayout()
            requestLayout()
        }
        Timber.d("applyVideoDimensions() width=${width}, height=${height}")
    }

    private fun updateCaptionsVisibility() {
        val showSubtitleView = closedCaptionsEnabled && !isCasting
        subtitleView.visibility =
            if (showSubtitleView)
                View.VISIBLE
            else
                View.INVISIBLE
    }

    private fun fadeSurfaceCover(
        desiredAlpha: Float,
        onFinished: (() -> Unit)?
    ) {

        // Clean-up any in-flight animators.
        fadeAnimator?.let {
            // cancel() notifies the old listeners before they are removed. The previous fade's end
            // visibility and callback therefore run before the new fade starts.
            it.cancel()
            it.removeAllListeners()
            it.removeAllUpdateListeners()
        }

        // Starting from the current alpha lets an interrupted fade carry on smoothly. For example,
        // a fade-out cancelled at 0.4 and followed by fadeIn goes from 0.4 down to 0, not from 1.
        val startAlpha = surfaceCoverOverlay.alpha
        val endVisibility: Int
        // Only a target of 0 or below hides the cover completely. Any positive target leaves it
        // VISIBLE.
        if (desiredAlpha <= 0f) {
            endVisibility = View.GONE
        } else {
            endVisibility = View.VISIBLE
        }
        // The animator only produces a 0-to-1 fraction. The update listener maps that fraction
        // onto the range from startAlpha to desiredAlpha.
        fadeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                surfaceCoverOverlay.alpha = MathUtil.lerp(startAlpha, desiredAlpha, it.animatedFraction)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // Making the cover visible at the start lets a fade-out begin from a GONE
                    // cover.
                    surfaceCoverOverlay.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    surfaceCoverOverlay.visibility = endVisibility
                    onFinished?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {
                    // A cancelled fade is finished the same way as a completed one, so callers
                    // always get their visibility and callback.
                    surfaceCoverOverlay.visibility = endVisibility
                    onFinished?.invoke()
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            // Each fade lasts 250 ms, however far the alpha has to travel.
            duration = 250L
            start()
        }
    }
}
