/*
 * Builds the view data for one row of the recent recordings list from a RecordedAiringHolder plus
 * the fulfilled show and channel it refers to. The two create factories choose between a loading,
 * error or done Loaded<Properties>; only the done case calls createProperties, which formats
 * titles, resolves image URLs through the ImageURLGenerator and reduces the airing's video state
 * to a RecordingState. The nested Properties and RecordingState types are values with field-wise
 * equality, so rows built from unchanged inputs compare equal.
 */
package com.raltania.tablo.viewmodel.recordings.recent;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.model.objects.recorded.RecordedChannel;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.objects.recorded.VideoInfo;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.common.airings.FlattenedAiringViewData;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.WatchState;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class RecordedFlattenedAiringViewData implements FlattenedAiringViewData {
    private final ObjectPath mAiringPath;
    /**
     * Absent when the row came from the loading-only factory, or when the show path passed to the
     * four-argument constructor was null.
     */
    private final Optional<ObjectPath> mShowPath;
    private final Loaded<Properties> mProperties;
    private final Optional<Date> mDateSection;

    /**
     * Used by the show-aware factory; Optional.fromNullable turns a null show path into absent
     * instead of failing.
     */
    private RecordedFlattenedAiringViewData(
            ObjectPath airingPath,
            ObjectPath showPath,
            Loaded<Properties> properties,
            Optional<Date> dateSection) {
        mAiringPath = airingPath;
        mShowPath = Optional.fromNullable(showPath);
        mProperties = properties;
        mDateSection = dateSection;
    }

    /**
     * Used by the first create overload, which has no show to refer to, so the show path here is
     * always absent.
     */
    private RecordedFlattenedAiringViewData(
            ObjectPath airingPath,
            Loaded<Properties> properties,
            Optional<Date> dateSection) {
        mAiringPath = airingPath;
        mShowPath = Optional.absent();
        mProperties = properties;
        mDateSection = dateSection;
    }

    @Override
    public Optional<ObjectPath> getShowPath() {
        return mShowPath;
    }

    @Override
    public ObjectPath getAiringPath() {
        return mAiringPath;
    }

    @Override
    public Optional<Date> getDateSection() {
        return mDateSection;
    }

    @Override
    public Optional<URL> getBackgroundImageUrl() {
        // While the properties are not done there is no show to take an image from, so the
        // background is absent.
        if (!mProperties.isDone()) {
            return Optional.absent();
        } else {
            return mProperties.getValue().getBackgroundImageURL();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordedFlattenedAiringViewData that = (RecordedFlattenedAiringViewData) o;

        // Every field takes part in equality, so a row that moves from loading to done, or whose
        // section date changes, is a different value.
        if (!mAiringPath.equals(that.mAiringPath)) return false;
        if (!mShowPath.equals(that.mShowPath)) return false;
        if (!mDateSection.equals(that.mDateSection)) return false;
        return mProperties.equals(that.mProperties);
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields as equals with the 31-multiplier scheme; the order differs
        // from equals, which does not matter since only the set of fields must agree.
        int result = mShowPath.hashCode();
        result = 31 * result + mAiringPath.hashCode();
        result = 31 * result + mProperties.hashCode();
        result = 31 * result + mDateSection.hashCode();
        return result;
    }

    public Loaded<Properties> getProperties() {
        return mProperties;
    }

    /**
     * Display values for a fully loaded row, built in this file only by createProperties from an
     * airing, its show and its channel.
     */
    public static final class Properties {
        private final Localizable mShowTitle;
        private final Localizable mAiringTitle;
        private final Date mAirDate;
        private Optional<URL> mThumbnailImageURL;
        private Optional<URL> mBackgroundImageURL;
        private RecordingState mRecordingState;
        private boolean mComSkipReady;

        public Properties(
                Localizable showTitle,
                Localizable airingTitle,
                Date airDate,
                Optional<URL> thumbnailImageURL,
                Optional<URL> backgroundImageURL,
                RecordingState recordingState,
                boolean comSkipReady) {
            mShowTitle = showTitle;
            mAiringTitle = airingTitle;
            mAirDate = airDate;
            mThumbnailImageURL = thumbnailImageURL;
            mBackgroundImageURL = backgroundImageURL;
            mRecordingState = recordingState;
            mComSkipReady = comSkipReady;
        }

        public Localizable getShowTitle() {
            return mShowTitle;
        }

        public Localizable getAiringTitle() {
            return mAiringTitle;
        }

        public Date getAirDate() {
            return mAirDate;
        }

        public RecordingState getRecordingState() {
            return mRecordingState;
        }

        public Optional<URL> getThumbnailImageURL() {
            return mThumbnailImageURL;
        }

        public Optional<URL> getBackgroundImageURL() {
            return mBackgroundImageURL;
        }

        public boolean isComSkipReady() {
            return mComSkipReady;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Properties that = (Properties) o;

            // The cheap boolean is checked first; all seven fields must match, and none of the
            // object fields may be null.
            if (mComSkipReady != that.mComSkipReady) return false;
            if (!mShowTitle.equals(that.mShowTitle)) return false;
            if (!mAiringTitle.equals(that.mAiringTitle)) return false;
            if (!mAirDate.equals(that.mAirDate)) return false;
            if (!mThumbnailImageURL.equals(that.mThumbnailImageURL)) return false;
            if (!mBackgroundImageURL.equals(that.mBackgroundImageURL)) return false;
            return mRecordingState.equals(that.mRecordingState);
        }

        @Override
        public int hashCode() {
            int result = mShowTitle.hashCode();
            result = 31 * result + mAiringTitle.hashCode();
            result = 31 * result + mAirDate.hashCode();
            result = 31 * result + mThumbnailImageURL.hashCode();
            result = 31 * result + mBackgroundImageURL.hashCode();
            result = 31 * result + mRecordingState.hashCode();
            // The boolean contributes 1 or 0 to the hash.
            result = 31 * result + (mComSkipReady ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Properties{" +
                    "mShowTitle=" + mShowTitle +
                    ", mAiringTitle=" + mAiringTitle +
                    ", mAirDate=" + mAirDate +
                    ", mThumbnailImageURL=" + mThumbnailImageURL +
                    ", mBackgroundImageURL=" + mBackgroundImageURL +
                    ", mRecordingState=" + mRecordingState +
                    ", mComSkipReady=" + mComSkipReady +
                    '}';
        }

        /**
         * Reduces the video state of a recorded airing to the states the UI distinguishes:
         * finished (Success), recording, uploading or failed.
         */
        public static abstract class RecordingState {
            @Override
            public boolean equals(Object obj) {
                // Equality by runtime class alone: any two Failed instances are equal, and
                // subclasses with fields call this first as a class check before comparing their
                // own fields.
                return obj != null && getClass().equals(obj.getClass());
            }

            @Override
            public int hashCode() {
                // Matches equals: every instance of one subclass shares this base hash, so all
                // Failed values hash alike.
                return getClass().hashCode();
            }

            public static RecordingState createFromAiring(RecordedAiring recordedAiring) {
                // Checks run in a fixed order: finished wins over recording, recording over
                // uploading, and any other video state becomes Failed; only the finished branch
                // reads the video info and warnings.
                if (recordedAiring.getVideoState().isFinished()) {
                    // The video info reports seconds; for example 1800 seconds becomes 1,800,000
                    // ms.
                    long durationMillis =
                            TimeUnit.SECONDS.toMillis(recordedAiring.getVideoState().getVideoInfo().getDurationSeconds());
                    // Any warning at all, whatever the count, sets the flag.
                    boolean hasWarning = recordedAiring.getVideoState().getWarnings().size() > 0;
                    WatchState watchState = WatchState.fromRecordedAiring(recordedAiring);
                    return new Success(durationMillis, hasWarning, watchState);
                } else if (recordedAiring.getVideoState().isRecording()) {
                    WatchState watchState = WatchState.fromRecordedAiring(recordedAiring);
                    return new Recording(watchState);
                } else if (recordedAiring.getVideoState().isUploading()) {
                    WatchState watchState = WatchState.fromRecordedAiring(recordedAiring);
                    return new Uploading(watchState);
                } else {
                    return new Failed();
                }
            }

            // Unchecked cast to the concrete state type expected by the caller
            public <T extends RecordingState> T cast() {
                // T is inferred from the assignment target and the cast is erased, so the caller
                // must already know the concrete subclass; a mismatch surfaces as a
                // ClassCastException where the result is assigned, not here.
                return (T) this;
            }

            /**
             * Finished recording with its length in milliseconds, whether any warning was
             * reported, and its watch state.
             */
            public static final class Success extends RecordingState {
                private final long mDurationMillis;
                private final boolean mHasWarning;
                private final WatchState mWatchState;

                public Success(long durationMillis, boolean hasWarning, WatchState watchState) {
                    mDurationMillis = durationMillis;
                    mHasWarning = hasWarning;
                    mWatchState = watchState;
                }

                public long getDurationMillis() {
                    return mDurationMillis;
                }

                public boolean hasWarning() {
                    return mHasWarning;
                }

                public WatchState getWatchState() {
                    return mWatchState;
                }

                @Override
                public boolean equals(Object o) {
                    if (this == o) return true;
                    if (o == null || getClass() != o.getClass()) return false;
                    // Runs the base class-only check before comparing duration, warning flag and
                    // watch state.
                    if (!super.equals(o)) return false;

                    Success success = (Success) o;

                    if (mDurationMillis != success.mDurationMillis) return false;
                    if (mHasWarning != success.mHasWarning) return false;
                    return mWatchState.equals(success.mWatchState);
                }

                @Override
                public int hashCode() {
                    int result = super.hashCode();
                    // Folds the 64-bit duration into 32 bits by XOR of its two halves; a duration
                    // such as 1,800,000 ms has a zero upper half and contributes its own value.
                    result = 31 * result + (int) (mDurationMillis ^ (mDurationMillis >>> 32));
                    result = 31 * result + (mHasWarning ? 1 : 0);
                    result = 31 * result + mWatchState.hashCode();
                    return result;
                }

                @Override
                public String toString() {
                    return "Success{" +
                            "mDurationMillis=" + mDurationMillis +
                            ", mHasWarning=" + mHasWarning +
                            ", mWatchState=" + mWatchState +
                            '}';
                }
            }

            /**
             * Still recording; carries only the watch state, and two instances are equal when
             * their watch states are.
             */
            public static final class Recording extends RecordingState {
                private final WatchState mWatchState;

                public Recording(WatchState watchState) {
                    mWatchState = watchState;
                }

                public WatchState getWatchState() {
                    return mWatchState;
                }

                @Override
                public boolean equals(Object o) {
                    if (this == o) return true;
                    if (o == null || getClass() != o.getClass()) return false;
                    if (!super.equals(o)) return false;

                    Recording recording = (Recording) o;

                    return mWatchState.equals(recording.mWatchState);
                }

                @Override
                public int hashCode() {
                    int result = super.hashCode();
                    result = 31 * result + mWatchState.hashCode();
                    return result;
                }

                @Override
                public String toString() {
                    return "Recording{" +
                            "mWatchState=" + mWatchState +
                            '}';
                }
            }

            /**
             * Video is uploading; like Recording it keeps only the watch state, yet an Uploading
             * never equals a Recording because equality also requires the same class.
             */
            public static final class Uploading extends RecordingState {
                private final WatchState mWatchState;

                public Uploading(WatchState watchState) {
                    mWatchState = watchState;
                }

                public WatchState getWatchState() {
                    return mWatchState;
                }

                @Override
                public boolean equals(Object o) {
                    if (this == o) return true;
                    if (o == null || getClass() != o.getClass()) return false;
                    if (!super.equals(o)) return false;

                    Uploading uploading = (Uploading) o;

                    return mWatchState.equals(uploading.mWatchState);
                }

                @Override
                public int hashCode() {
                    int result = super.hashCode();
                    result = 31 * result + mWatchState.hashCode();
                    return result;
                }

                @Override
                public String toString() {
                    return "Uploading{" +
                            "mWatchState=" + mWatchState +
                            '}';
                }
            }

            /**
             * Any video state that is not finished, recording or uploading; it has no fields, so
             * it relies on the base class-only equality and hash.
             */
            public static final class Failed extends RecordingState {

                @Override
                public String toString() {
                    return "Failed{}";
                }
            }
        }
    }

    /**
     * Builds a row that knows only its airing path and section date: the properties are loading
     * and the show path is absent.
     */
    public static RecordedFlattenedAiringViewData create(RecordedAiringHolder airing, ImageURLGenerator imageURLGenerator) {
        return new RecordedFlattenedAiringViewData(
                airing.getPath(),
                Loaded.<Properties>loading(),
                airing.getDateSection());
    }

    public static RecordedFlattenedAiringViewData create(
            RecordedAiringHolder airing,
            Fulfilled<RecordedShow> show,
            Fulfilled<RecordedChannel> channel,
            ImageURLGenerator imageURLGenerator) {
        // Order matters: any pending input makes the whole row loading before errors are looked
        // at, so a failed show with a still-pending channel shows as loading. After that an airing
        // error outranks a show error, and a show error outranks a channel error.
        if (airing.getRecordedAiringLoaded().isLoading() || show.isPending() || channel.isPending()) {
            // Keeps the show path from the fulfilled wrapper so the row carries it even while
            // loading.
            return new RecordedFlattenedAiringViewData(airing.getPath(), show.getPath(), Loaded.<Properties>loading(), airing.getDateSection());
        } else if (airing.getRecordedAiringLoaded().isError()) {
            // Reuses the airing's own load error rather than building a new one.
            Loaded<Properties> properties = Loaded.error(airing.getRecordedAiringLoaded().getError());
            return new RecordedFlattenedAiringViewData(airing.getPath(), show.getPath(), properties, airing.getDateSection());
        } else if (show.isError()) {
            // A failed show is reported as not found for the show's path; the channel branch below
            // does the same with the channel's path while still keeping the show path on the row.
            return createFulfillmentError(airing.getPath(), show.getPath(), show.getPath(), airing.getDateSection());
        } else if (channel.isError()) {
            return createFulfillmentError(airing.getPath(), show.getPath(), channel.getPath(), airing.getDateSection());
        } else {
            // All three inputs are ready here; the show path now comes from the loaded show object
            // rather than the wrapper.
            RecordedShow result = show.getObject();
            Properties properties = createProperties(airing, result, channel.getObject(), imageURLGenerator);
            return new RecordedFlattenedAiringViewData(airing.getPath(), result.getPath(), Loaded.done(properties), airing.getDateSection());
        }
    }

    private static RecordedFlattenedAiringViewData createFulfillmentError(ObjectPath airingPath, ObjectPath showPath, ObjectPath errorPath, Optional<Date> dateSection) {
        // Wraps a NotFoundException for errorPath through UserExceptions, so the error names which
        // object failed, the show or the channel.
        Loaded<Properties> properties = Loaded.error(
                UserExceptions.fromException(new NotFoundException(errorPath)));

        return new RecordedFlattenedAiringViewData(airingPath, showPath, properties, dateSection);
    }

    private static Properties createProperties(RecordedAiringHolder airingHolder, RecordedShow show, RecordedChannel channel, ImageURLGenerator imageURLGenerator) {
        // Reads the loaded value directly; create reaches this only after ruling out the loading
        // and error states of the airing.
        RecordedAiring airing = airingHolder.getRecordedAiringLoaded().getValue();

        // Get title of the episode and if present attach the episode number to the title,
        // otherwise use the schedule summary string
        Optional<Localizable> episodeDetails = airing.getTitle().transform(new Function<String, Localizable>() {
            @Override
            public Localizable apply(String title) {
                if (airing.getEpisodeNumber().isPresent()) {
                    // For example, episode number 3 with title Pilot gives 3. Pilot.
                    String episodeTitle = airing.getEpisodeNumber().get() + ". " + title;
                    return new LocalizedString(episodeTitle);
                } else {
                    return new LocalizedString(title);
                }
            }
        });
        // Optional.or takes a ready value, so the schedule summary is built even when an episode
        // title exists and is then discarded.
        Localizable airingTitle = episodeDetails
                .or(AiringDetailsFormatter
                .scheduleSummaryWithoutWeekdayForAiring(airing, channel));
        Localizable showTitle = new LocalizedString(show.getTitle());
        Date airDate = airing.getAiringInfo().getAirDate();
        // Both images come from the show, not the airing, so every airing of one show gets the
        // same thumbnail and background.
        Optional<URL> thumbnailImageURL = imageURLGenerator.generate(show.getThumbnailImage());
        Optional<URL> backgroundImageURL = imageURLGenerator.generate(show.getBackgroundImage());
        Properties.RecordingState recordingState = Properties.RecordingState.createFromAiring(airing);
        // True only when the commercial-skip state is the Ready variant; any other state gives
        // false.
        boolean comSkipReady = (airing.getVideoState().getVideoInfo().getCommercialSkipState() instanceof VideoInfo.CommercialSkipState.Ready);

        return new Properties(
                showTitle,
                airingTitle,
                airDate,
                thumbnailImageURL,
                backgroundImageURL,
                recordingState,
                comSkipReady);
    }
}
