/*
 * Holds one child view whose type follows the kind of ViewData being played. Assigning viewData
 * dispatches to a setter, which calls updateLayoutForViewData to keep or replace the child, then
 * casts currentView and fills it. Null and Empty are stored but leave the current child unchanged.
 */
package com.raltania.tablo.leanback.ui.player.view.content

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.raltania.tablo.viewmodel.common.player.ViewData

class ContentInfoView : FrameLayout {
    // region Instance Variables

    var viewData: ViewData? = null
        set(value) {
            field = value

            when (value) {
                is ViewData.Channel -> setChannelViewData(value)
                is ViewData.Recording -> setRecordingViewData(value)
                else -> { }
            }
        }

    /**
     * Tracks the single child added by updateLayoutForViewData; it is null until a Channel or
     * Recording is first set.
     */
    private var currentView: View? = null

    // endregion

    // region Constructor(s)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    // endregion

    // region Helpers

    fun setChannelViewData(channel: ViewData.Channel) {
        // Calling this directly leaves the viewData property unchanged; the cast below relies on a
        // ChannelInfoView having just been installed.
        updateLayoutForViewData(channel)
        val view = currentView as? ChannelInfoView
            ?: throw IllegalStateException("View is not properly configured for Channel playback")

        view.channelName = channel.name
        view.channelNumber = channel.number
    }

    fun setRecordingViewData(recording: ViewData.Recording) {
        updateLayoutForViewData(recording)

        when (recording) {
            is ViewData.Recording.Show -> setRecordedShowViewData(recording)
            is ViewData.Recording.Movie -> setRecordedMovieViewData(recording)
        }
    }

    private fun setRecordedShowViewData(show: ViewData.Recording.Show) {
        val view = currentView as? RecordedShowInfoView
            ?: throw IllegalStateException("View is not properly configured for Recorded Show playback")

        view.viewData = show
    }

    private fun setRecordedMovieViewData(movie: ViewData.Recording.Movie) {
        val view = currentView as? RecordedMovieInfoView
            ?: throw IllegalStateException("View is not properly configured for Recorded Movie playback")

        view.viewData = movie
    }

    private fun updateLayoutForViewData(viewData: ViewData) {
        // Used as an expression with no else, this when must cover every ViewData subtype, so a
        // new subtype needs a branch here and in createViewForViewData.
        val viewClass = when (viewData) {
            is ViewData.Channel -> ChannelInfoView::class
            is ViewData.Recording.Show -> RecordedShowInfoView::class
            is ViewData.Recording.Movie -> RecordedMovieInfoView::class
            is ViewData.Empty -> View::class
        }

        // The check compares exact runtime classes: after a Channel, a second Channel keeps the
        // same ChannelInfoView and its running clock, while a Movie replaces it.
        if (currentView?.javaClass?.kotlin == viewClass)
            return

        val newView = createViewForViewData(viewData)
        // Removing the old child detaches it, which stops a ChannelInfoView's clock; currentView
        // is updated only after the new child is added.
        removeAllViews()
        addView(newView)
        currentView = newView
    }

    private fun createViewForViewData(viewData: ViewData): View {
        return when (viewData) {
            is ViewData.Channel -> ChannelInfoView(context)
            is ViewData.Recording.Show -> RecordedShowInfoView(context)
            is ViewData.Recording.Movie -> RecordedMovieInfoView(context)
            is ViewData.Empty -> View(context)
        }
    }

    // endregion
}
