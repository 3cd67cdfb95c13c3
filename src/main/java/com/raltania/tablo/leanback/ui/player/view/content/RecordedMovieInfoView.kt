/*
 * Shows a recorded movie's details in the player: poster, title, star rating, release year, film
 * rating, recorded date and, in debug builds, the media path. Assigning viewData drives
 * everything. A non-null value runs updateViewForViewData, which loads the poster through Glide
 * and fills each text view. Optional fields whose value is null are hidden by the adjustVisibility
 * and setOptionalText helpers. Each constructor inflates the same layout into this frame, so the
 * id-bound view properties refer to children of that layout.
 */
package com.raltania.tablo.leanback.ui.player.view.content

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.common.StarRatingView
import com.raltania.tablo.viewmodel.common.player.PlayerVM.PlayableMedia.ApiObject
import com.raltania.tablo.viewmodel.common.player.PlayerVM.PlayableMedia.Uri
import com.raltania.tablo.viewmodel.common.player.ViewData
import com.raltania.tablo.viewmodel.localization.LocalizedString

class RecordedMovieInfoView : FrameLayout
{
    // The setter stores the value before redrawing, so reading viewData returns what the views
    // show. Assigning the same object again re-runs the full update.
    var viewData: ViewData.Recording.Movie? = null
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
    private val movieTitleView: TextView by findView(R.id.movieTitle)
    private val starRatingView: StarRatingView by findView(R.id.starRating)
    private val releaseYearView: TextView by findView(R.id.releaseYear)
    private val filmRatingView: TextView by findView(R.id.filmRating)
    private val recordedDateTitleView: TextView by findView(R.id.recordedDateTitle)

    private val debugPathView: TextView by findView(R.id.debugPath)

    // endregion

    constructor(context: Context) : super(context)
    {
        // Inflating with this as root adds the layout's views as children here, and the ids passed
        // to findView above come from that layout.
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

    private fun updateViewForViewData(viewData: ViewData.Recording.Movie)
    {
        // Poster
        viewData.posterUri?.let {
            // With a URI, Glide loads it as a string with a crossfade and shows the placeholder
            // drawable if the load fails. Without one, posterView is cleared through Glide
            // instead.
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

        // Movie Title
        movieTitleView.text =
            viewData.title.getLocalizedString(context)

        // Star Rating
        starRatingView.adjustVisibility(viewData.starRating)
        // Visibility is set first, from nullness alone. The rating is written only when present,
        // so a null rating hides the view without resetting it.
        viewData.starRating?.let(starRatingView::setRating)

        // Release Year
        releaseYearView.adjustVisibility(viewData.releaseYear)
        // Example: a releaseYear of 1999 shows "1999", while null hides the view and keeps its
        // previous text.
        viewData.releaseYear?.let { releaseYearView.text = it.toString() }

        // Film Rating
        filmRatingView.adjustVisibility(viewData.filmRating)
        viewData.filmRating?.let { filmRatingView.text = it.toString() }

        // Recorded Date
        recordedDateTitleView.setOptionalText(viewData.recordedDateTitle)

        // Debug Path
        if (AppConfig.isDebug())
        {
            debugPathView.visibility = VISIBLE
            // As an expression, this when must cover every subtype of media's type. ApiObject
            // shows its object path and Uri the full URI string. Outside debug builds the block is
            // skipped and debugPathView's visibility is left untouched.
            debugPathView.text =
                when (val processingMediaObj = viewData.media)
                {
                    is ApiObject -> processingMediaObj.objectPath.path
                    is Uri       -> processingMediaObj.uri.toString()
                }
        }
    }

    // region Helpers
    private fun TextView.setOptionalText(text: LocalizedString?)
    {
        // A null text yields an empty string and GONE, so hidden views hold no leftover wording.
        this.text = text?.getLocalizedString(this@RecordedMovieInfoView.context) ?: ""
        this.adjustVisibility(value = text)
    }

    private fun <T> View.adjustVisibility(value: T)
    {
        // Only nullness counts here: an empty string or a zero is still a value and leaves the
        // view VISIBLE.
        visibility = if (value != null) VISIBLE else GONE
    }

    private fun clearView()
    {

    }
    // endregion

    companion object
    {
        private val LAYOUT_RESOURCE_ID =
            R.layout.leanback_view_player_recorded_movie_info_view
    }
}
