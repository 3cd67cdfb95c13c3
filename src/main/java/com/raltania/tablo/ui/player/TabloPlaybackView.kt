package com.raltania.tablo.ui.player

import android.graphics.Point
import androidx.leanback.widget.VideoSurfaceView
import com.google.common.base.Optional
import com.raltania.tablo.model.objects.player.CutInfo
import com.raltania.tablo.ui.player.bif.Bif
import io.reactivex.rxjava3.core.Observable

/**
 * The view a [PlaybackCoordinator] plays into: a video surface plus the playback state it shows.
 */
interface TabloPlaybackView {
    /**
     * The local player renders into this surface's holder.
     */
    val videoSurface: VideoSurfaceView
    var isBuffering: Boolean
    var isPlaying: Boolean
    var bif: Bif?
    var commercialCutInfo: CutInfo?
    var isChannelPlayback: Boolean

    /** The size of the display the view is on, or null when not known. */
    val displaySize: Point?

    fun subscribeDisplaySize(): Observable<Optional<Point>>
    fun fadeOutPlayerSurface(onComplete: () -> Unit)
    fun fadeInPlayerSurface(onComplete: () -> Unit)
    /**
     * The coordinator calls this on the main thread with the size the player reports.
     */
    fun applyVideoDimensions(width: Int, height: Int)
}
