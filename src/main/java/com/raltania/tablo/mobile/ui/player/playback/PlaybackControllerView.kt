/*
 * A frame layout that stacks a video surface under a controls overlay, passes player state to both
 * and hides the controls on its own. Most state properties delegate to the controls through alias,
 * and some copy the value onto the surface as well. Touches and leaving a cast feed
 * userInteractionSubject. While the view is attached, each event restarts a three-second timer,
 * and when the timer fires the controls hide only if playback is running and not casting. Display
 * size is pushed on attach and on notifyDisplayChanged, and subscribers see only changed values.
 */
package com.raltania.tablo.mobile.ui.player.playback

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.leanback.widget.VideoSurfaceView
import com.google.common.base.Optional
import com.raltania.player.exoplayer.IExoPlayer
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.databinding.MobileViewPlaybackControllerBinding
import com.raltania.tablo.mobile.ui.common.WindowInsetsDispatchingFrameLayout
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.model.objects.player.CutInfo
import com.raltania.tablo.ui.animateVisibility
import com.raltania.tablo.ui.player.TabloPlaybackView
import com.raltania.tablo.ui.player.bif.Bif
import com.raltania.tablo.viewmodel.localization.LocalizedString
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import timber.log.Timber

@Suppress("TooManyFunctions")
class PlaybackControllerView : WindowInsetsDispatchingFrameLayout, TabloPlaybackView {
  private val binding = MobileViewPlaybackControllerBinding.inflate(
    LayoutInflater.from(context),
    this,
    true
  )

  val playbackSurface: PlaybackSurface get() = binding.playbackSurface
  val controls: PlaybackControls get() = binding.playbackControls

  override val videoSurface: VideoSurfaceView get() = playbackSurface.videoSurface
  override var isBuffering by alias(controls::isBuffering) { _, buffering ->
    playbackSurface.isBuffering = buffering
  }
  override var isPlaying by alias(controls::isPlaying)

  /**
   * The setter returns early on an equal value, so the animation runs only on a real change.
   * Hiding uses INVISIBLE, so the controls keep their layout space.
   */
  internal var controlsVisible = true
    set(value) {
      if (field == value) return
      field = value
      controls.animateVisibility(if (value) View.VISIBLE else View.INVISIBLE)
    }

  /**
   * Starting a cast forces the controls visible. Ending one restarts the hide countdown so they
   * can fade again.
   */
  internal var isCasting by alias(playbackSurface::isCasting) { _, casting ->
    if (casting) {
      controlsVisible = true
    } else {
      kickUserInteractionSubject()
    }
  }

  /**
   * The initializer does not run this setter, so the label is first written on the first
   * assignment.
   */
  internal var castDeviceName = ""
    set(value) {
      field = value
      playbackSurface.castingToLabel.text =
        LocalizedString(R.string.player_casting_to_pattern, value).getLocalizedString(context)
    }

  internal var onBackClickedListener by alias(controls::onBackClickedListener)

  internal var isClosedCaptionsEnabled by alias(controls::isClosedCaptionsEnabled) { _, enabled ->
    playbackSurface.closedCaptionsEnabled = enabled
  }

  internal var isAutoSkipCommercialsEnabled by alias(controls::isAutoSkipCommercialsEnabled)

  override var bif by alias(controls::bif)

  override var commercialCutInfo by alias(controls::commercialCutInfo)

  override var isChannelPlayback by alias(controls::isLiveChannelPlayback)

  /**
   * BehaviorSubject replays the latest size to each new subscriber. Optional carries the
   * missing-size case because RxJava cannot emit null.
   */
  private val displaySizeSubject = BehaviorSubject.create<Optional<Point>>()
  /**
   * A PublishSubject drops events that arrive while nothing is subscribed, such as before attach
   * or after detach.
   */
  private val userInteractionSubject = PublishSubject.create<Any>()
  private var hideControlsDisposable: Disposable? = null

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes)

  fun notifyDisplayChanged() {
    Timber.d("notifyDisplayChanged() called")
    // Emits an absent value when the context is not an Activity.
    displaySizeSubject.onNext(Optional.fromNullable(displaySize))
  }

  fun setCues(cues: List<IExoPlayer.CueHolder>) {
    playbackSurface.subtitleView.setCues(cues)
  }

  /**
   * Computed fresh on each read from the Activity's default display, so it reflects rotation.
   */
  override val displaySize: Point? get() = (context as? Activity)?.windowManager?.defaultDisplay?.let {
    Point().also { size ->
      it.getSize(size)
    }
  }

  override fun subscribeDisplaySize(): Observable<Optional<Point>> {
    return displaySizeSubject.distinctUntilChanged()
  }

  override fun fadeOutPlayerSurface(onComplete: () -> Unit) {
    playbackSurface.fadeOut(onComplete)
  }

  override fun fadeInPlayerSurface(onComplete: () -> Unit) {
    playbackSurface.fadeIn(onComplete)
  }

  override fun applyVideoDimensions(width: Int, height: Int) {
    playbackSurface.applyVideoDimensions(width, height)
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // Every event, including moves and lifts, restarts the hide countdown before dispatch.
    kickUserInteractionSubject()

    // Every touch is consumed. Only an ACTION_DOWN that no child handled hides visible controls,
    // and never while casting; any other ACTION_DOWN shows them.
    return if (!super.dispatchTouchEvent(ev) && ev.action == MotionEvent.ACTION_DOWN && controlsVisible && !isCasting) {
      controlsVisible = false
      true
    } else {
      if (ev.action == MotionEvent.ACTION_DOWN) controlsVisible = true
      true
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    notifyDisplayChanged()

    // switchMap drops the pending timer on each interaction. For example, taps at 0 s and 2 s hide
    // the controls at 5 s, not at 3 s.
    hideControlsDisposable = userInteractionSubject
      .switchMap { Observable.timer(HIDE_CONTROLS_DELAY_MS, TimeUnit.MILLISECONDS) }
      .observeOn(AndroidSchedulers.mainThread())
      .safeSubscribe {
        // When playback is playing and not casting, the controls hide. When it is paused or
        // casting, they are forced visible.
        controlsVisible = !(isPlaying && !isCasting)
      }

    // Starts the first countdown so that running playback loses its controls three seconds after
    // attach.
    kickUserInteractionSubject()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()

    // Disposing cancels any pending timer, so it cannot change the controls once the view is
    // detached.
    hideControlsDisposable?.dispose()
    hideControlsDisposable = null
  }

  fun kickUserInteractionSubject() {
    // The subscriber ignores the timestamp value. Any emission is enough to restart the countdown.
    userInteractionSubject.onNext(System.currentTimeMillis())
  }

  companion object {
    private const val HIDE_CONTROLS_DELAY_MS = 3000L
  }
}
