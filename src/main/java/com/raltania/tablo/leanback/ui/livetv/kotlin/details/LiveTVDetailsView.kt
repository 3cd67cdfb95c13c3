/*
 * Shows the details of one live TV airing on a FrameLayout: titles, relative start time, schedule
 * state, NEW and LIVE tags, movie ratings and a poster, plus a clock that refreshes while the view
 * is attached. bindAiring first resets child visibility for the airing's subtype, then loads the
 * poster, then hands off to a subtype binder that fills in text and hides optional fields that
 * have no data. Glide loads each poster into the swapper's hidden view, and once the load ends the
 * swapper switches to that view. latestImageURI is shared by binding and clearing and stops the
 * same poster from loading twice.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.details

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.indicators.ScheduleStateIndicatorView
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView
import com.raltania.tablo.model.objects.guide.AiringScheduleState
import com.raltania.tablo.ui.common.FilmRatingView
import com.raltania.tablo.ui.common.StarRatingView
import com.raltania.tablo.ui.common.ViewSwapper
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVDetailsVM

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import java.net.URI
import java.util.Date
import java.util.concurrent.TimeUnit

class LiveTVDetailsView : FrameLayout {
    private val currentTimeView: TextView by findView(R.id.time)
    private val showTitle: TextView by findView(R.id.showTitle)
    private val scheduleStateIndicator: ScheduleStateIndicatorView by findView(R.id.scheduleStateIndicator)
    private val subtitleWrapper: ViewGroup by findView(R.id.subtitleWrapper)
    private val subtitle: TextView by findView(R.id.subtitle)
    private val qualifierNew: ScheduleQualifierView by findView(R.id.qualifierNew)
    private val qualifierLive: ScheduleQualifierView by findView(R.id.qualifierLive)
    private val airingDescription: TextView by findView(R.id.airingDescription)
    private val startsInLabel: TextView by findView(R.id.startsInLabel)
    private val movieContentWrapper: ViewGroup by findView(R.id.movieContentWrapper)
    private val movieStarRating: StarRatingView by findView(R.id.starRating)
    private val movieFilmRating: FilmRatingView by findView(R.id.filmRating)
    private val movieReleaseYear: TextView by findView(R.id.releaseYear)
    private val movieDescription: TextView by findView(R.id.movieDescription)
    private val showPosterSwapper: ViewSwapper by findView(R.id.showPosterSwapper)

    private var latestImageURI: URI? = null
    /**
     * Holds the clock subscription; it is non-null only between attach and detach.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Every constructor calls initializeView, so the layout is inflated whichever constructor the
     * framework or caller uses.
     */
    constructor(context: Context) : super(context) {
        initializeView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeView()
    }

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initializeView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        initializeView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The interval fires at once and then every 10000 ms. LATEST keeps only the newest tick if
        // the main thread falls behind, and ticks are observed on the main thread because
        // updateClock writes to a TextView.
        timerDisposable =
            Observable.interval(0, 10000, TimeUnit.MILLISECONDS).toFlowable(BackpressureStrategy.LATEST)
                .toObservable().observeOn(AndroidSchedulers.mainThread()).safeSubscribe { updateClock() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disposing stops ticks from updating a detached view, and setting the field to null makes
        // a second detach harmless.
        timerDisposable?.dispose()
        timerDisposable = null
    }

    /**
     * Order matters: configureViewForType makes every relevant child visible first, so the subtype
     * binders that run next can hide fields with null data. Reversing the two calls would show
     * those fields again.
     */
    fun bindAiring(airing: LiveTVDetailsVM.AiringDetails) {
        configureViewForType(airing)
        bindPosterImage(airing.posterImageURI)

        when (airing) {
            is LiveTVDetailsVM.AiringDetails.Episode -> bindEpisode(airing)
            is LiveTVDetailsVM.AiringDetails.SportEvent -> bindSportEvent(airing)
            is LiveTVDetailsVM.AiringDetails.MovieAiring -> bindMovieAiring(airing)
            is LiveTVDetailsVM.AiringDetails.ManualProgramAiring -> bindManualProgramAiring(airing)
        }
    }

    /**
     * Blanks the texts and hides the movie and qualifier parts. It also resets latestImageURI
     * through clearPosterImage, so binding the same poster again reloads it.
     */
    fun clearAiring() {
        showTitle.text = ""
        subtitle.text = ""
        startsInLabel.text = ""
        airingDescription.text = ""
        movieDescription.text = ""
        scheduleStateIndicator.scheduleState = AiringScheduleState.NONE
        movieContentWrapper.visibility = View.GONE
        movieStarRating.visibility = View.GONE
        movieFilmRating.visibility = View.GONE
        movieReleaseYear.visibility = View.GONE
        movieDescription.visibility = View.GONE
        qualifierNew.visibility = View.GONE
        qualifierLive.visibility = View.GONE
        clearPosterImage()
    }

    /**
     * Fills in the same fields as bindSportEvent, and the description view is shown only when a
     * description exists.
     */
    private fun bindEpisode(episode: LiveTVDetailsVM.AiringDetails.Episode) {
        bindQualifiers(episode.qualifiers)
        bindDescription(episode.description)

        showTitle.text = episode.showTitle
        subtitle.text = episode.airingTitle
        startsInLabel.text = episode.relativeDisplayTime.getLocalizedString(context)
        scheduleStateIndicator.scheduleState = episode.scheduleState
    }

    private fun bindSportEvent(event: LiveTVDetailsVM.AiringDetails.SportEvent) {
        bindQualifiers(event.qualifiers)
        bindDescription(event.description)

        showTitle.text = event.showTitle
        subtitle.text = event.airingTitle
        startsInLabel.text = event.relativeDisplayTime.getLocalizedString(context)
        scheduleStateIndicator.scheduleState = event.scheduleState
    }

    /**
     * Sets no subtitle because configureViewForType has already hidden it for movies. Each
     * optional movie field is shown only when its value is non-null.
     */
    private fun bindMovieAiring(airing: LiveTVDetailsVM.AiringDetails.MovieAiring) {
        bindQualifiers(airing.qualifiers)

        showTitle.text = airing.movieTitle
        startsInLabel.text = airing.relativeDisplayTime.getLocalizedString(context)
        scheduleStateIndicator.scheduleState = airing.scheduleState
        movieDescription.visibility = if (airing.description != null) View.VISIBLE else View.GONE
        airing.description?.let { movieDescription.text = it }
        movieStarRating.visibility = if (airing.starRating != null) View.VISIBLE else View.GONE
        // The star value is halved before it is passed on, so a value of 7 becomes a rating of
        // 3.5f.
        airing.starRating?.let { movieStarRating.setRating(it.value / 2f) }
        movieFilmRating.visibility = if (airing.filmRating != null) View.VISIBLE else View.GONE
        airing.filmRating?.let { movieFilmRating.setRating(it) }
        movieReleaseYear.visibility = if (airing.releaseYear == null) View.GONE else View.VISIBLE
        // The year is turned into text with a string template, so 1999 becomes "1999".
        airing.releaseYear?.let { movieReleaseYear.text = "$it" }
    }

    /**
     * No description is bound, so airingDescription stays hidden as configureViewForType left it.
     */
    private fun bindManualProgramAiring(airing: LiveTVDetailsVM.AiringDetails.ManualProgramAiring) {
        bindQualifiers(airing.qualifiers)

        showTitle.text = airing.showTitle
        subtitle.text = airing.airingTitle
        startsInLabel.text = airing.relativeDisplayTime.getLocalizedString(context)
        scheduleStateIndicator.scheduleState = airing.scheduleState
    }

    /**
     * A null URI clears both poster views instead of leaving the previous airing's image on
     * screen.
     */
    private fun bindPosterImage(posterImageURI: URI?) {
        if (posterImageURI == null) {
            clearPosterImage()
        } else {
            showPosterImage(posterImageURI)
        }
    }

    /**
     * Each qualifier view shows only when its flag is in the set. An empty set hides both views.
     */
    private fun bindQualifiers(qualifiers: Qualifiers) {
        qualifierNew.visibility = if (qualifiers.contains(Qualifiers.NEW)) View.VISIBLE else View.GONE
        qualifierLive.visibility = if (qualifiers.contains(Qualifiers.LIVE)) View.VISIBLE else View.GONE
    }

    private fun bindDescription(description: String?) {
        // When the description is null the view is hidden and its old text is left in place but
        // not visible.
        airingDescription.visibility = if (description != null) View.VISIBLE else View.GONE
        description?.let { airingDescription.text = it }
    }

    private fun initializeView() {
        // Inflates the layout into this view. The qualifier views are then fixed once to their own
        // qualifier and focused look, since bindQualifiers only toggles their visibility later.
        inflate(context, LAYOUT_RESOURCE_ID, this)
        qualifierNew.setQualifier(Qualifiers(Qualifiers.NEW))
        qualifierNew.setFocusedAppearance(true)
        qualifierLive.setQualifier(Qualifiers(Qualifiers.LIVE))
        qualifierLive.setFocusedAppearance(true)
    }

    /**
     * Makes every child visible first, then hides whatever the subtype doesn't use. Each bind
     * therefore starts from the same state, no matter which kind of airing was shown before.
     */
    private fun configureViewForType(airing: LiveTVDetailsVM.AiringDetails) {
        showTitle.visibility = View.VISIBLE
        subtitle.visibility = View.VISIBLE
        subtitleWrapper.visibility = View.VISIBLE
        startsInLabel.visibility = View.VISIBLE
        scheduleStateIndicator.visibility = View.VISIBLE
        airingDescription.visibility = View.VISIBLE
        movieContentWrapper.visibility = View.VISIBLE
        movieStarRating.visibility = View.VISIBLE
        movieFilmRating.visibility = View.VISIBLE
        movieReleaseYear.visibility = View.VISIBLE
        movieDescription.visibility = View.VISIBLE

        when (airing) {
            is LiveTVDetailsVM.AiringDetails.Episode,
            is LiveTVDetailsVM.AiringDetails.SportEvent,
            is LiveTVDetailsVM.AiringDetails.ManualProgramAiring -> {
                // Hide movie-specific content on shows
                movieContentWrapper.visibility = View.GONE
                movieStarRating.visibility = View.GONE
                movieFilmRating.visibility = View.GONE
                movieReleaseYear.visibility = View.GONE
                movieDescription.visibility = View.GONE
                airingDescription.visibility = View.GONE
            }
            is LiveTVDetailsVM.AiringDetails.MovieAiring -> {
                // Movies have no subtitle, so both the text and its wrapper are removed from the
                // layout.
                subtitle.visibility = View.GONE
                subtitleWrapper.visibility = View.GONE
                airingDescription.visibility = View.GONE
            }
        }

        when (airing) {
            is LiveTVDetailsVM.AiringDetails.ManualProgramAiring -> {
                airingDescription.visibility = View.GONE
            }
            else -> { }
        }
    }

    private fun showPosterImage(posterImageURI: URI) {
        // If the URI matches the last one requested, the method returns early. This skips a repeat
        // load and a needless view swap.
        if (posterImageURI == latestImageURI) {
            return
        }

        val requestOptions = RequestOptions().centerCrop()

        // The image loads into the swapper's hidden view, so the current poster stays on screen
        // until the new one is ready.
        val nextImageView = showPosterSwapper.getNextView<ImageView>()
        // The URI is recorded before the load finishes, so a repeated bind with the same URI
        // during the load doesn't start a second request.
        latestImageURI = posterImageURI

        Glide.with(this).load(posterImageURI.toString()).apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The swap happens on failure too, so the previous airing's poster doesn't
                    // stay up after a failed load. Returning false leaves failure handling to
                    // Glide's default path.
                    showNextImageView()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide put the drawable into the target with the
                    // cross-fade transition.
                    showNextImageView()
                    return false
                }
            }).into(nextImageView)
    }

    private fun clearPosterImage() {
        latestImageURI = null

        // Glide clear cancels any pending request for a view and releases its image. Both views
        // are cleared so neither one can later show the old poster.
        with(Glide.with(this)) {
            clear(showPosterSwapper.getCurrentView<View>())
            clear(showPosterSwapper.getNextView<View>())
        }
    }

    private fun showNextImageView() {
        // Raises the view currently on display, then advances the swapper to the view the load
        // targeted.
        showPosterSwapper.getCurrentView<ImageView>().bringToFront()
        showPosterSwapper.showNext()
    }

    private fun updateClock() {
        // Each tick formats the current system time again through DisplayFormatter.
        currentTimeView.text = DisplayFormatter.formattedTime(Date())
    }

    companion object {
        /**
         * This layout is the one initializeView inflates into the view in every constructor.
         */
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_livetv_details
    }
}
