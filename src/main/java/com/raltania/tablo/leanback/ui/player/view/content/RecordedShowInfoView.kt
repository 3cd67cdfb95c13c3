/*
 * Shows a recorded TV episode's details in the player: show poster, show title, season, airing and
 * recorded-date titles and, in debug builds, the recording id. Setting viewData to a non-null
 * value runs updateViewForViewData, which fills the text views through setOptionalText. The poster
 * is reloaded only when its URI differs from previousImageUri, the one piece of state kept between
 * updates. Each constructor inflates the same layout, so the id-bound views refer to its children.
 */
package com.raltania.tablo.leanback.ui.player.view.content

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.common.player.PlayerVM.PlayableMedia.ApiObject
import com.raltania.tablo.viewmodel.common.player.PlayerVM.PlayableMedia.Uri
import com.raltania.tablo.viewmodel.common.player.ViewData
import com.raltania.tablo.viewmodel.localization.LocalizedString

import java.net.URI

class RecordedShowInfoView : FrameLayout
{
    // Every non-null assignment reruns the whole update except the poster step, which is skipped
    // when the URI has not changed.
    var viewData: ViewData.Recording.Show? = null
        set(value)
        {
            field = value
            if (value != null)
            {
                updateViewForViewData(value)
            }
            else
            {
                clearView()
            }
        }

    // region View Injection
    private val posterView: ImageView by findView(R.id.poster)
    private val showTitleView: TextView by findView(R.id.showTitle)
    private val seasonTitleView: TextView by findView(R.id.seasonTitle)
    private val airingTitleView: TextView by findView(R.id.subtitleWrapper)
    private val recordedDateTitleView: TextView by findView(R.id.recordedDateTitle)

    private val debugPathView: TextView by findView(R.id.debugPath)

    // endregion

    private var previousImageUri: URI? = null

    constructor(context: Context) : super(context)
    {
        // Inflating with this as root attaches the layout's children here, and those children
        // carry the ids used by findView.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr)
    {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int)
        : super(context, attrs, defStyleAttr, defStyleRes)
    {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this)
    }

    private fun updateViewForViewData(viewData: ViewData.Recording.Show)
    {
        // Poster
        if (previousImageUri != viewData.showPosterUri)
        {
            // previousImageUri starts null, so a first Show with no poster skips this block and
            // clears nothing. Going from poster A to B, or from A to null, records the new value
            // before loading or clearing. Further updates that still carry A start no new Glide
            // request or crossfade.
            previousImageUri = viewData.showPosterUri
            viewData.showPosterUri?.let {
                // Loads the URI as a string with a crossfade and falls back to the placeholder
                // drawable on error. A null URI clears posterView through Glide instead.
                Glide.with(context)
                    .load(it.toString())
                    .transition(withCrossFade())
                    .apply(RequestOptions()
                        .error(R.drawable.leanback_drawable_show_poster_background_placeholder))
                    .into(this.posterView)
            } ?: run {
                // TODO: Set "no thumbnail" drawable to imageView if Uri is null?
                Glide.with(context).clear(posterView)
            }
        }

        // Show Title
        showTitleView.text =
            viewData.showTitle.getLocalizedString(context)

        // Season Title
        seasonTitleView.setOptionalText(viewData.seasonTitle)

        // Airing Title
        airingTitleView.setOptionalText(viewData.airingTitle)

        // Recorded Date Title
        recordedDateTitleView.setOptionalText(viewData.recordedDateTitle)

        // Debug Path
        if (AppConfig.isDebug())
        {
            debugPathView.visibility = VISIBLE
            // ApiObject shows only the object id, so an objectID of 42 reads "RecID: 42". Uri
            // shows the full URI string. None of this runs outside debug builds, where
            // debugPathView keeps its layout visibility.
            debugPathView.text =
                when (val processingMediaObj = viewData.media)
                {
                    is ApiObject -> "RecID: ${processingMediaObj.objectPath.objectID}"
                    is Uri       -> processingMediaObj.uri.toString()
                }
        }
    }

    // region Helpers
    private fun TextView.setOptionalText(text: LocalizedString?)
    {
        this.text = text?.getLocalizedString(this@RecordedShowInfoView.context) ?: ""
        // Null text gives empty text and GONE. Any non-null LocalizedString makes the view
        // VISIBLE, even one that resolves to an empty string.
        visibility = text?.let { VISIBLE } ?: GONE
    }

    private fun clearView()
    {

    }
    // endregion

    companion object
    {
        // The one layout inflated by all four constructors.
        private val LAYOUT_RESOURCE_ID =
            R.layout.leanback_view_player_recorded_show_info_view
    }
}
