/*
 * Holds the show-level data a recorded show's details screen displays: the recorded show, a
 * localized info summary, plot, image URLs, a label for its airings, and the bulk-delete choices
 * that apply. Static factories build it from a series, movie, sport or manual program. Each
 * factory picks its airing label and summary, and turns the show's image references into URLs
 * through an ImageURLGenerator. Airing counts are read from the show's counts on every call, while
 * the bulk-delete options are computed once in the constructor from those counts. equals and
 * hashCode compare all fields, so two instances built from equal data compare equal.
 */
package com.raltania.tablo.viewmodel.recordings.showdetails;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.recorded.RecordedManualProgram;
import com.raltania.tablo.model.objects.recorded.RecordedMovie;
import com.raltania.tablo.model.objects.recorded.RecordedSeries;
import com.raltania.tablo.model.objects.recorded.RecordedSport;
import com.raltania.tablo.model.objects.types.RecordedShowType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.formatters.ShowDetailsFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Properties {
    private RecordedShowType mShow;
    private Localizable mInfoSummary;
    private Optional<String> mPlot;
    private Optional<URL> mThumbnailURL;
    private Optional<URL> mBackgroundURL;
    private Localizable mAiringName;
    /**
     * Derived from the show's counts rather than passed in, and wrapped as unmodifiable so callers
     * cannot change the choices.
     */
    private final List<RecordedShowDetailsVM.BulkDeleteOption>
            mBulkDeleteOptions;

    public final List<RecordedShowDetailsVM.BulkDeleteOption>
    getBulkDeleteOptions() { return mBulkDeleteOptions; }

    public Properties(RecordedShowType show,
                      Localizable infoSummary,
                      Optional<String> plot,
                      Optional<URL> thumbnailURL,
                      Optional<URL> backgroundURL,
                      Localizable airingName) {
        mShow = show;
        mInfoSummary = infoSummary;
        mPlot = plot;
        mThumbnailURL = thumbnailURL;
        mBackgroundURL = backgroundURL;
        mAiringName = airingName;
        // Must run after mShow is assigned, because the count getters it calls read mShow; moved
        // above that assignment, it would throw a NullPointerException.
        mBulkDeleteOptions =
            Collections.unmodifiableList(createBulkDeleteOptionsForShow());

    }

    public RecordedShowType getShow() { return mShow; }
    public Localizable getInfoSummary() { return mInfoSummary; }
    public Optional<String> getPlot() { return mPlot; }
    public Optional<URL> getThumbnailURL() { return mThumbnailURL; }
    public Optional<URL> getBackgroundURL() { return mBackgroundURL; }
    public Localizable getAiringName() { return mAiringName; }

    public String getTitle() { return mShow.getTitle(); }
    public int getAllAiringsCount() {
        return mShow.getShowCounts().getAirings(); }

    /**
     * Watched airings are the total minus the unwatched ones, floored at zero. For example, 10
     * airings with 3 unwatched give 7, while 10 airings with 12 unwatched give 0 instead of -2.
     */
    public int getWatchedAiringsCount() {
        return Math.max(0, mShow.getShowCounts().getAirings()
            - mShow.getShowCounts().getUnwatched()); }

    public int getFailedAiringsCount() {
        return mShow.getShowCounts().getFailed(); }

    /**
     * Same clamping with protected airings: 8 airings with 8 protected give 0, so no UNPROTECTED
     * option is offered.
     */
    public int getUnprotectedAiringsCount() {
        return Math.max(0, mShow.getShowCounts().getAirings()
            - mShow.getShowCounts().getProtected()); }

    /**
     * Options are added in the fixed order UNPROTECTED, FAILED, WATCHED, each only when its count
     * is positive. For example, a show with 5 airings, 5 protected, 0 failed and 2 unwatched gets
     * only WATCHED, because 5 minus 2 leaves 3 watched.
     */
    private List<RecordedShowDetailsVM.BulkDeleteOption>
    createBulkDeleteOptionsForShow() {
        final List<RecordedShowDetailsVM.BulkDeleteOption> result =
            new ArrayList<>();
        if (getUnprotectedAiringsCount() > 0) {
            result.add(RecordedShowDetailsVM.BulkDeleteOption.UNPROTECTED);
        }
        if (getFailedAiringsCount() > 0) {
            result.add(RecordedShowDetailsVM.BulkDeleteOption.FAILED);
        }
        if (getWatchedAiringsCount() > 0) {
            result.add(RecordedShowDetailsVM.BulkDeleteOption.WATCHED);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Properties that = (Properties) o;

        // Every field is dereferenced here and in hashCode, so all of them must be non-null; the
        // derived options are compared too, although they follow from mShow's counts.
        if (!mShow.equals(that.mShow)) return false;
        if (!mInfoSummary.equals(that.mInfoSummary)) return false;
        if (!mPlot.equals(that.mPlot)) return false;
        if (!mThumbnailURL.equals(that.mThumbnailURL)) return false;
        if (!mBackgroundURL.equals(that.mBackgroundURL)) return false;
        if (!mAiringName.equals(that.mAiringName)) return false;
        return mBulkDeleteOptions.equals(that.mBulkDeleteOptions);
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, each step multiplying by 31, so objects that
        // are equal get equal hashes.
        int result = mShow.hashCode();
        result = 31 * result + mInfoSummary.hashCode();
        result = 31 * result + mPlot.hashCode();
        result = 31 * result + mThumbnailURL.hashCode();
        result = 31 * result + mBackgroundURL.hashCode();
        result = 31 * result + mAiringName.hashCode();
        result = 31 * result + mBulkDeleteOptions.hashCode();
        return result;
    }

    public static Properties fromRecordedSeries(
            RecordedSeries recordedSeries,
            ImageURLGenerator imageURLGenerator) {
        final LocalizedString airingName = new LocalizedString(
            R.string.recordings_title_episode);
        // A series summary is built from its total airing count and the episode label; the plot
        // comes from the series itself.
        final Localizable infoSummary = ShowDetailsFormatter
            .airingCountSummary(
                recordedSeries.getShowCounts().getAirings(), airingName);
        final ShowImageInfo images =
            ShowImageInfo.fromShow(recordedSeries, imageURLGenerator);
        return new Properties(recordedSeries, infoSummary,
                              recordedSeries.getPlot(),
                              images.getImageURL(),
                              images.getBackgroundImageURL(),
                              airingName);
    }

    public static Properties fromRecordedSport(
            RecordedSport recordedSport,
            ImageURLGenerator imageURLGenerator) {
        final LocalizedString airingName = new LocalizedString(
            R.string.recordings_title_sport_event);
        final Localizable infoSummary = ShowDetailsFormatter
            .airingCountSummary(
                recordedSport.getShowCounts().getAirings(), airingName);
        final ShowImageInfo images =
            ShowImageInfo.fromShow(recordedSport, imageURLGenerator);
        // Sport and manual programs supply no plot, so it is absent.
        return new Properties(recordedSport, infoSummary,
                              Optional.<String>absent(),
                              images.getImageURL(),
                              images.getBackgroundImageURL(),
                              airingName);
    }

    public static Properties fromRecordedMovie(
            RecordedMovie recordedMovie,
            ImageURLGenerator imageURLGenerator) {
        final LocalizedString airingName = new LocalizedString(
            R.string.recordings_title_movie_airing);
        // A movie's summary is built from its film and star ratings instead of an airing count.
        // Each rating is absent when the movie lacks it, and both slots go to joinDetails, film
        // rating first.
        final Optional<Localizable> filmRating =
            (recordedMovie.getFilmRating().isPresent()
            ? Optional.of(ShowDetailsFormatter
                .formattedFilmRating(recordedMovie.getFilmRating().get()))
            : Optional.<Localizable>absent());
        // formattedStarRating's result is wrapped in a LocalizedString and cast to Localizable,
        // while formattedFilmRating's result is used as returned.
        final Optional<Localizable> starRating =
            (recordedMovie.getStarRating().isPresent()
            ? Optional.of((Localizable) new LocalizedString(
                 ShowDetailsFormatter.formattedStarRating(
                     recordedMovie.getStarRating().get())))
             : Optional.<Localizable>absent());
        final List<Optional<Localizable>> details = new ArrayList<>();
        details.add(filmRating);
        details.add(starRating);
        final Localizable infoSummary =
            ShowDetailsFormatter.joinDetails(details);
        final ShowImageInfo images =
            ShowImageInfo.fromShow(recordedMovie, imageURLGenerator);
        return new Properties(recordedMovie, infoSummary,
                              recordedMovie.getPlot(),
                              images.getImageURL(),
                              images.getBackgroundImageURL(),
                              airingName);
    }

    public static Properties fromRecordedManualProgram(
            RecordedManualProgram recordedManualProgram,
            ImageURLGenerator imageURLGenerator) {
        final LocalizedString airingName = new LocalizedString(
            R.string.recordings_title_manual_program_airing);
        // Like the series summary, but counted with the manual-program airing label.
        final Localizable infoSummary = ShowDetailsFormatter
            .airingCountSummary(
                recordedManualProgram.getShowCounts().getAirings(),
                airingName);
        final ShowImageInfo images =
            ShowImageInfo.fromShow(recordedManualProgram, imageURLGenerator);
        return new Properties(recordedManualProgram, infoSummary,
                              Optional.<String>absent(),
                              images.getImageURL(),
                              images.getBackgroundImageURL(),
                              airingName);
    }

    /**
     * Pairs the two optional image URLs produced for one show.
     */
    private static final class ShowImageInfo { 
        private Optional<URL> mImageURL;
        private Optional<URL> mBackgroundImageURL;

        public ShowImageInfo(Optional<URL> imageURL,
                             Optional<URL> backgroundImageURL) {
            mImageURL = imageURL;
            mBackgroundImageURL = backgroundImageURL;
        }

        public Optional<URL> getImageURL() { return mImageURL; }
        public Optional<URL> getBackgroundImageURL() { 
            return mBackgroundImageURL; }

        /**
         * Each URL is generated only when the show has the matching image. A missing thumbnail or
         * background stays absent, and the generator is not called for it.
         */
        public static ShowImageInfo fromShow(
                RecordedShowType show, ImageURLGenerator imageURLGenerator) {
            Optional<URL> imageURL = Optional.<URL>absent();
            Optional<URL> backgroundImageURL = Optional.<URL>absent();
            if (show.getThumbnailImage().isPresent()) {
                imageURL = Optional.of(imageURLGenerator.generate(
                    show.getThumbnailImage().get()));
            }
            if (show.getBackgroundImage().isPresent()) {
                backgroundImageURL = Optional.of(imageURLGenerator.generate(
                    show.getBackgroundImage().get()));
            }
            return new ShowImageInfo(imageURL, backgroundImageURL);
        }
    }

    /**
     * subscribeState in ContentSources checks for this type so that it shows a Deleted state
     * instead of an error; each constructor forwards its arguments to the matching UserException
     * constructor.
     */
    public static final class ShowDeletedError extends UserException {
        public ShowDeletedError(LocalizedString title)
            { super(title); }
        public ShowDeletedError(LocalizedString title,
                                Throwable cause)
            { super(title, cause); }
        public ShowDeletedError(LocalizedString title,
                                LocalizedString message) 
            { super(title, message); }
        public ShowDeletedError(LocalizedString title,
                                LocalizedString message, 
                                Throwable cause)
            { super(title, message, cause); }
    }
}
