/*
 * Inflates the player overlay layout and hands its button clicks to nullable lambda properties,
 * whose setters install or remove the matching click listener. Several properties are delegated
 * with alias to the seek control and the trick-play layout, and some of them also update another
 * view when set. A seek listener installed at construction drives scrubbing. Touch begin marks a
 * seek and shows trick play when a usable Bif exists. Seek changes either move the thumbnail
 * timestamp or refresh the elapsed and remaining labels, and touch end hides trick play and
 * reports the final position. Assigning viewData fills the title and subtitle according to its
 * ViewData subtype.
 */
package com.raltania.tablo.mobile.ui.player.playback

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.mediarouter.app.MediaRouteButton

import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.databinding.MobileViewPlayerPlaybackControlsBinding
import com.raltania.tablo.mobile.ui.player.playback.trickplay.PlayerTrickLayout
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import com.raltania.tablo.model.objects.player.CutInfo
import com.raltania.tablo.ui.player.SeekControl
import com.raltania.tablo.ui.player.bif.Bif
import com.raltania.tablo.viewmodel.common.player.ViewData
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter

import java.util.Date

import kotlin.math.max

class PlaybackControls : FrameLayout {

    companion object {
        // Remaining time at or below which live playback is labelled as live
        const val LIVE_THRESHOLD_MS = 20000L
        /**
         * Chooses how live time labels are drawn: true uses updateTimeLabelsWallClock, false uses
         * updateTimeLabelsLiveTV.
         */
        private const val USE_WALL_CLOCK_FOR_LIVE = false
    }

    /**
     * The binding is inflated with attachToParent set to true, so the layout's children become
     * children of this FrameLayout. Property initializers run before any secondary constructor
     * body, so initialize() can already use binding.
     */
    private val binding: MobileViewPlayerPlaybackControlsBinding =
        MobileViewPlayerPlaybackControlsBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )

    var onBackClickedListener: ((View) -> Unit)? = null
        set(value) {
            field = value
            // The Kotlin lambda is wrapped in an OnClickListener that passes the clicked view
            // through, and assigning null passes null to setOnClickListener, which removes the
            // listener. The other click properties below follow the same pattern.
            binding.backButton.setOnClickListener(value?.let { listener -> View.OnClickListener { listener(it) } })
        }

    var onSkipBackwardClicked: ((View) -> Unit)? = null
        set(value) {
            field = value
            binding.skipBack.setOnClickListener(value?.let { listener -> View.OnClickListener { listener(it) } })
        }
    var onSkipForwardClicked: ((View) -> Unit)? = null
        set(value) {
            field = value
            binding.skipForward.setOnClickListener(value?.let { listener -> View.OnClickListener { listener(it) } })
        }
    var onPlayPauseClicked: ((View) -> Unit)? = null
        set(value) {
            field = value
            binding.playPause.setOnClickListener(value?.let { listener -> View.OnClickListener { listener(it) } })
        }

    var onToggleComskipClicked: ((View) -> Unit)? = null
        set(value) {
            field = value
            binding.comskipButton.setOnClickListener(value?.let { listener -> View.OnClickListener { listener(it) } })
        }

    var onToggleCaptionsClicked: ((View) -> Unit)? = null
        set(value) {
            field = value
            binding.closedCaptionsButton.setOnClickListener(value?.let { listener -> View.OnClickListener { listener(it) } })
        }

    /**
     * Called only from onTouchEnd, with the seek control's position at the moment the finger
     * lifts.
     */
    var onSeekPerformed: ((Long) -> Unit)? = null

    /**
     * Each assignment immediately rewrites the title and subtitle through updateContentInfo,
     * including when the value is null.
     */
    var viewData: ViewData? = null
        set(value) {
            field = value
            updateContentInfo(value)
        }

    val mediaRouteButton: MediaRouteButton
        get() = binding.mediaRouteButton

    /**
     * Only updateTimeLabels reads this flag, and it has no setter side effect, so the labels
     * switch style on the next seek change.
     */
    var isLiveChannelPlayback: Boolean = false
    var isBuffering: Boolean = false
        set(value) {
            field = value
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the
            // surrounding controls do not shift while buffering.
            binding.playPause.visibility = if (value) INVISIBLE else VISIBLE
        }
    var isPlaying: Boolean = false
        set(value) {
            field = value
            binding.playPause.setImageResource(
                if( value ) R.drawable.baseline_pause_24 else R.drawable.baseline_play_arrow_24
            )
        }
    /**
     * True from onTouchBegin until onTouchEnd. While it is true and a valid Bif exists, seek
     * changes update the trick-play timestamp instead of the time labels.
     */
    var isSeekInProgress: Boolean = false
    var position: Long by alias(binding.seekControl::position)
    /**
     * Every duration written to the seek control is also copied into the trick layout's
     * durationMs.
     */
    var duration: Long by alias(binding.seekControl::duration) { _, duration ->
        binding.trickLayout.durationMs = duration
    }
    var bufferedPosition: Long by alias(
        binding.seekControl::bufferedPosition
    )
    var isClosedCaptionsEnabled: Boolean = false
        set(value) {
            field = value
            binding.closedCaptionsButton.setImageResource(
                if(value) R.drawable.baseline_closed_caption_24
                else R.drawable.baseline_closed_caption_off_24
            )
        }

    /**
     * Switches the comskip button between the filled icon when enabled and the outline icon when
     * disabled.
     */
    var isAutoSkipCommercialsEnabled: Boolean by alias(binding.seekControl::autoSkipEnabled) { _, enabled ->
        binding.comskipButton.setImageResource(if(enabled)
            R.drawable.ic_comskip_icon_vector_filled_centered
        else
            R.drawable.ic_comskip_icon_vector_centered
        )
    }

    var commercialCutInfo: CutInfo? by alias(binding.seekControl::commercialCutInfo)

    var bif: Bif? by alias(binding.trickLayout::bif)

    val trickPlay: PlayerTrickLayout
        get() = binding.trickLayout

    /**
     * Returns true if the current [Bif] is open and ready to use.
     *
     * @return True if the current [Bif] is open and ready to use.
     */
    val hasValidBif: Boolean
        get() = bif?.let { it.isOpen && it.frameCount > 0 } ?: false

    val seekControl: SeekControl
        get() = binding.seekControl

    val titleView: TextView
        get() = binding.title

    val subtitleView: TextView
        get() = binding.subtitle

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        initialize()
    }

    private fun initialize() {
        position = 0
        // Starts with a 3600-second duration, so the seek bar has a nonzero range before the
        // player supplies the real value.
        duration = 3600.secondsToMillis()
        binding.seekControl.shouldShowThumb = true
        binding.seekControl.seekChangedListener = object : SeekControl.OnSeekChangedListener {
            override fun onSeekChanged(seekControl: SeekControl) {
                // Time labels are not refreshed while a Bif-backed scrub is in progress. They
                // catch up on the first seek change after isSeekInProgress becomes false again.
                if (isSeekInProgress && hasValidBif) {
                    binding.trickLayout.timestampMs = seekControl.position
                } else {
                    updateTimeLabels()
                }
            }

            override fun onTouchBegin() {
                isSeekInProgress = true
                if(hasValidBif) {
                    binding.trickLayout.trickPlayVisible = true
                }
            }

            override fun onTouchEnd() {
                isSeekInProgress = false
                if(hasValidBif) {
                    binding.trickLayout.trickPlayVisible = false
                }
                // The position is reported whether or not a Bif was available, after trick play
                // has been hidden.
                onSeekPerformed?.invoke(seekControl.position)
            }
        }
    }

    private fun updateTimeLabels() {
        if (isLiveChannelPlayback) {
            if( USE_WALL_CLOCK_FOR_LIVE ) {
                updateTimeLabelsWallClock()
            } else {
                updateTimeLabelsLiveTV()
            }
        } else {
            updateTimeLabelsRecording()
        }
    }

    /**
     * The end label shows the remaining time negated. For example, position 90,000 and duration
     * 3,600,000 give a remaining 3,510,000 ms, formatted as a negative interval. Clamping keeps
     * the elapsed time at 0 or more when position is negative, and the remaining time at 0 when
     * position passes duration.
     */
    private fun updateTimeLabelsRecording() {
        val adjustedPosition = max(0L, position)
        val duration = max(0L, duration - adjustedPosition)
        binding.timestamp.text = DisplayFormatter.formattedIntervalMillis(adjustedPosition)
        binding.duration.text = DisplayFormatter.formattedIntervalMillis(-duration)
    }

    private fun updateTimeLabelsLiveTV() {
        val adjustedPosition = max(0L, position)
        // Duration is clamped as well here. With duration 3,600,000 and position 3,590,000, the
        // remaining 10,000 ms is at or below LIVE_THRESHOLD_MS, so the live string replaces the
        // countdown.
        val duration = max(0L, max(0L, duration) - adjustedPosition)
        binding.timestamp.text = DisplayFormatter.formattedIntervalMillis(adjustedPosition)
        binding.duration.text = if (duration <= LIVE_THRESHOLD_MS) {
            context.getString(R.string.player_live_text)
        } else {
            DisplayFormatter.formattedIntervalMillis(-duration)
        }
    }

    private fun updateTimeLabelsWallClock() {
        // The labels are swapped compared with the other modes: the start label shows the
        // remaining time or the live text, and the end label shows the current time from a new
        // Date. Position is not clamped here.
        val duration = max(0L, duration - position)
        binding.timestamp.text = if (duration <= LIVE_THRESHOLD_MS) {
            context.getString(R.string.player_live_text)
        } else {
            DisplayFormatter.formattedIntervalMillis(-duration)
        }

        binding.duration.text = DisplayFormatter.formattedTime(Date(), true)
    }

    private fun updateContentInfo(viewData: ViewData?) {
        if (viewData == null) {
            clearContentInfo()
            return
        }

        // Subtypes not matched by this chain leave the title and subtitle as they were.
        if (viewData is ViewData.Channel) {
            updateContentInfoForChannel(viewData)
        } else if (viewData is ViewData.Recording.Movie) {
            updateContentInfoForMovie(viewData)
        } else if (viewData is ViewData.Recording.Show) {
            updateContentInfoForShow(viewData)
        } else if (viewData is ViewData.Empty) {
            clearContentInfo()
        }

    }

    private fun updateContentInfoForChannel(channelViewData: ViewData.Channel) {
        // A channel shows its number and name, separated by a space, as the title. The subtitle is
        // cleared so text from earlier content does not remain.
        val subtitle = "${ channelViewData.number } ${ channelViewData.name}"
        binding.title.text = subtitle

        binding.subtitle.text = ""
    }

    private fun updateContentInfoForMovie(movieViewData: ViewData.Recording.Movie) {
        binding.title.text = movieViewData.title.getLocalizedString(context)
        // A missing release year clears the subtitle instead of leaving the previous content's
        // text.
        if (movieViewData.releaseYear != null) {
            binding.subtitle.text = movieViewData.releaseYear.toString()
        } else {
            binding.subtitle.text = ""
        }
    }

    private fun updateContentInfoForShow(showViewData: ViewData.Recording.Show) {
        binding.title.text = showViewData.showTitle.getLocalizedString(context)

        // A null airing title becomes an empty subtitle.
        binding.subtitle.text = showViewData.airingTitle?.getLocalizedString(context) ?: ""
    }

    /**
     * Used both for a null viewData and for ViewData.Empty.
     */
    private fun clearContentInfo() {
        binding.title.text = ""
        binding.subtitle.text = ""
    }
}
