/*
 * Turns a guide airing, with its show and channel, into display data for one row of the
 * coming-soon guide. One factory gives a row that knows only the airing path and is still loading.
 * The other checks its three inputs in order, pending before any error, and only when all are
 * ready builds a Properties bundle of titles, air date, image URLs, schedule state, qualifiers,
 * broadcast state and channel path. Rows compare by airing path, show path, date section and load
 * result, and ScheduleState subclasses compare equal by class alone.
 */
package com.raltania.tablo.viewmodel.leanback.guide.comingsoon;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.common.airings.FlattenedAiringViewData;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.Loaded;

import java.net.URL;
import java.util.Date;

public final class GuideFlattenedAiringViewData implements FlattenedAiringViewData {
    private final ObjectPath mAiringPath;
    /**
     * Absent when built by the first factory, or when a null show path was passed in.
     */
    private final Optional<ObjectPath> mShowPath;
    /**
     * Loading, error or done; only a done value carries Properties, so readers must check the
     * state first.
     */
    private final Loaded<Properties> mProperties;
    private final Optional<Date> mDateSection;

    /**
     * fromNullable turns a null show path into absent instead of storing null, so the pending and
     * error branches can pass the Fulfilled's path without checking it.
     */
    private GuideFlattenedAiringViewData(ObjectPath airingPath, ObjectPath showPath, Loaded<Properties> properties, Optional<Date> dateSection) {
        mAiringPath = airingPath;
        mShowPath = Optional.fromNullable(showPath);

        mProperties = properties;
        mDateSection = dateSection;
    }

    /**
     * Used only by the first factory, when no show is known.
     */
    private GuideFlattenedAiringViewData(ObjectPath airingPath, Loaded<Properties> properties, Optional<Date> dateSection) {
        mAiringPath = airingPath;
        mShowPath = Optional.absent();
        mProperties = properties;
        mDateSection = dateSection;
    }

    @Override
    public ObjectPath getAiringPath() {
        return mAiringPath;
    }

    @Override
    public Optional<ObjectPath> getShowPath() {
        return mShowPath;
    }

    @Override
    public Optional<Date> getDateSection() {
        return mDateSection;
    }

    @Override
    public Optional<URL> getBackgroundImageUrl() {
        // While loading or after an error there are no Properties to read, so the row has no
        // background image.
        if (!mProperties.isDone()) {
            return Optional.absent();
        }

        return mProperties.getValue().getBackgroundImageURL();
    }

    public Loaded<Properties> getProperties() {
        return mProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GuideFlattenedAiringViewData that = (GuideFlattenedAiringViewData) o;
        return mAiringPath.equals(that.mAiringPath) &&
                mShowPath.equals(that.mShowPath) &&
                mDateSection.equals(that.mDateSection) &&
                mProperties.equals(that.mProperties);

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares; the order differs, which is fine
        // because only consistency with equals matters.
        int result = mShowPath.hashCode();
        result = 31 * result + mAiringPath.hashCode();
        result = 31 * result + mProperties.hashCode();
        result = 31 * result + mDateSection.hashCode();
        return result;
    }

    /**
     * Placeholder row for when only the airing holder is at hand: show path absent, properties
     * loading, and the holder's date section kept.
     */
    public static GuideFlattenedAiringViewData create(GuideAiringHolder guideAiringHolder, ImageURLGenerator imageURLGenerator) {
        return new GuideFlattenedAiringViewData(guideAiringHolder.getPath(), Loaded.<Properties>loading(), guideAiringHolder.getDateSection());
    }

    /**
     * The order of the checks decides which state wins. Example: airing loaded, show pending and
     * channel failed gives a loading row, not an error, because pending is tested before any
     * error.
     */
    public static GuideFlattenedAiringViewData create(GuideAiringHolder guideAiringHolder, Fulfilled<GuideShow> fulfilledShow, Fulfilled<GuideChannel> fulfilledChannel, ImageURLGenerator imageURLGenerator) {
        // If any input is still in flight, the row cannot be built yet, but the show path is still
        // recorded.
        if (guideAiringHolder.getGuideAiringLoaded().isLoading() || fulfilledShow.isPending() || fulfilledChannel.isPending()) {
            return new GuideFlattenedAiringViewData(guideAiringHolder.getPath(), fulfilledShow.getPath(), Loaded.<Properties>loading(), guideAiringHolder.getDateSection());
        }

        // An airing error is passed through unchanged and takes precedence over show or channel
        // failures. Those two become a not-found error naming the path that failed.
        if (guideAiringHolder.getGuideAiringLoaded().isError()) {
            Loaded<Properties> error = Loaded.error(guideAiringHolder.getGuideAiringLoaded().getError());

            return new GuideFlattenedAiringViewData(guideAiringHolder.getPath(), fulfilledShow.getPath(), error, guideAiringHolder.getDateSection());
        } else if (fulfilledShow.isError()) {
            // For a failed show, the show path is both the row's show path and the not-found
            // target.
            return createFulfillmentError(guideAiringHolder.getPath(), fulfilledShow.getPath(), fulfilledShow.getPath(), guideAiringHolder.getDateSection());
        } else if (fulfilledChannel.isError()) {
            return createFulfillmentError(guideAiringHolder.getPath(), fulfilledShow.getPath(), fulfilledChannel.getPath(), guideAiringHolder.getDateSection());
        }

        // Past the checks above, the airing is neither loading nor in error, and show and channel
        // are neither pending nor in error.
        GuideShow show = fulfilledShow.getObject();
        Properties properties = createProperties(guideAiringHolder, show, fulfilledChannel.getObject(), imageURLGenerator);

        // Here the show path is taken from the loaded GuideShow, not from the Fulfilled as in the
        // other branches.
        return new GuideFlattenedAiringViewData(guideAiringHolder.getPath(), show.getPath(), Loaded.done(properties), guideAiringHolder.getDateSection());
    }

    /**
     * The failed path is wrapped in a NotFoundException and converted through
     * UserExceptions.fromException. The airing and show paths are still kept on the row.
     */
    private static GuideFlattenedAiringViewData createFulfillmentError(ObjectPath airingPath, ObjectPath fulfilledShowPath, ObjectPath fulfilledTaskPath, Optional<Date> dateSection) {
        Loaded<Properties> error = Loaded.error(UserExceptions.fromException(new NotFoundException(fulfilledTaskPath)));

        return new GuideFlattenedAiringViewData(airingPath, fulfilledShowPath, error, dateSection);
    }

    private static Properties createProperties(GuideAiringHolder guideAiringHolder, GuideShow show, GuideChannel channel, ImageURLGenerator imageURLGenerator) {
        // The caller must have ruled out the loading and error states, since getValue reads the
        // finished airing.
        final GuideAiring airing = guideAiringHolder.getGuideAiringLoaded().getValue();
        // if the airing has a title, prefix it with the episode number; otherwise use the schedule summary
        Localizable airingTitle = airing.getTitle().transform(new Function<String, Localizable>() {
            @Override
            public Localizable apply(String title) {
                if (airing.getEpisodeNumber().isPresent()) {
                    String episodeNumber = airing.getEpisodeNumber().get() + ". " + title;

                    return new LocalizedString(episodeNumber);
                }

                return new LocalizedString(title);
            }
        }).or(AiringDetailsFormatter.scheduleSummaryWithoutWeekdayForAiring(airing, channel));
        Localizable showTitle = new LocalizedString(show.getTitle());
        Date airingDate = airing.getAiringInfo().getAirDate();
        // Both images come from the show, not the airing, and either can come back absent.
        Optional<URL> thumb = imageURLGenerator.generate(show.getThumbnailImage());
        Optional<URL> background = imageURLGenerator.generate(show.getBackgroundImage());

        // Throws IllegalArgumentException for a schedule state outside the handled values, which
        // aborts building the whole row.
        Properties.ScheduleState scheduleState = Properties.ScheduleState.createFromAiring(airing);
        Qualifiers qualifiers = Qualifiers.fromAiringQualifiers(airing.getQualifiers());
        BroadcastState broadcastState = BroadcastState.create(airing.getAiringInfo());

        return new Properties(showTitle, airingTitle, airingDate,
                thumb, background, scheduleState,
                qualifiers, broadcastState, airing.getAiringInfo().getChannelPath());
    }

    /**
     * Display fields of one airing row, held in mProperties once everything has loaded.
     */
    public final static class Properties {
        private final Localizable mShowTitle;
        private final Localizable mAiringTitle;
        private final Date mAirDate;
        /**
         * These fields are not final, but the class has no setters, so they are assigned only in
         * the constructor.
         */
        private Optional<URL> mThumbnailImageUrl;
        private Optional<URL> mBackgroundImageUrl;
        private ScheduleState mScheduleState;
        private Qualifiers mQualifiers;
        private BroadcastState mBroadcastState;
        private ObjectPath mChannelPath;

        public Properties(Localizable showTitle, Localizable airingTitle, Date airDate,
                          Optional<URL> thumbnailImageUrl, Optional<URL> backgroundImageUrl,
                          ScheduleState scheduleState, Qualifiers qualifiers, BroadcastState broadcastState,
                          ObjectPath channelPath) {
            mShowTitle = showTitle;
            mAiringTitle = airingTitle;
            mAirDate = airDate;
            mThumbnailImageUrl = thumbnailImageUrl;
            mBackgroundImageUrl = backgroundImageUrl;
            mScheduleState = scheduleState;
            mQualifiers = qualifiers;
            mBroadcastState = broadcastState;
            mChannelPath = channelPath;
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

        public Optional<URL> getThumbnailImageURL() {
            return mThumbnailImageUrl;
        }

        public Optional<URL> getBackgroundImageURL() {
            return mBackgroundImageUrl;
        }

        public ScheduleState getScheduleState() {
            return mScheduleState;
        }

        public Qualifiers getQualifiers() { return mQualifiers; }

        public BroadcastState getBroadcastState() { return mBroadcastState; }

        public ObjectPath getChannelPath() { return mChannelPath; }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Properties that = (Properties) o;
            // Qualifiers and broadcast state are left out of equality, the hash code and toString,
            // so two Properties that differ only there compare equal.
            return mShowTitle.equals(that.mShowTitle) &&
                    mAiringTitle.equals(that.mAiringTitle) &&
                    mAirDate.equals(that.mAirDate) &&
                    mThumbnailImageUrl.equals(that.mThumbnailImageUrl) &&
                    mBackgroundImageUrl.equals(that.mBackgroundImageUrl) &&
                    mChannelPath.equals(that.mChannelPath) &&
                    mScheduleState.equals(that.mScheduleState);
        }

        @Override
        public int hashCode() {
            int result = mShowTitle.hashCode();
            result = 31 * result + mAiringTitle.hashCode();
            result = 31 * result + mAirDate.hashCode();
            result = 31 * result + mThumbnailImageUrl.hashCode();
            result = 31 * result + mBackgroundImageUrl.hashCode();
            result = 31 * result + mScheduleState.hashCode();
            result = 31 * result + mChannelPath.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Properties{" +
                    "mShowTitle=" + mShowTitle +
                    ", mAiringTitle=" + mAiringTitle +
                    ", mAirDate=" + mAirDate +
                    ", mThumbnailImageURL=" + mThumbnailImageUrl +
                    ", mBackgroundImageURL=" + mBackgroundImageUrl +
                    ", mScheduleState=" + mScheduleState +
                    ", mChannelPath=" + mChannelPath +
                    '}';
        }

        /**
         * A marker type: the concrete subclass alone carries the meaning, and instances have no
         * fields.
         */
        public static abstract class ScheduleState {
            @Override
            public boolean equals(Object o) {
                // Equality is by concrete class, so any two Scheduled instances are equal and a
                // Scheduled never equals a Conflict.
                return ((o != null) && (this.getClass().equals(o.getClass())));
            }

            @Override
            public int hashCode() {
                // Hashing the class matches the class-based equals, so equal instances hash alike.
                return this.getClass().hashCode();
            }

            public static ScheduleState createFromAiring(GuideAiring airing) {
                // NONE, UNSCHEDULED and SKIPPED all map to UnScheduled, so the row cannot tell
                // them apart.
                switch (airing.getScheduleInfo().getState()) {
                    case NONE:
                    case UNSCHEDULED:
                    case SKIPPED:
                        return new UnScheduled();
                    case SCHEDULED:
                        return new Scheduled();
                    case CONFLICT:
                        return new Conflict();
                    default:
                        // The message includes the whole schedule info object, not just the state
                        // value.
                        throw new IllegalArgumentException("Unknown GuideAiring.ScheduleState: " + airing.getScheduleInfo());
                }
            }

            @SuppressWarnings("unchecked")
            public <T extends ScheduleState> T cast() {
                return (T) this;
            }

            public static final class UnScheduled extends ScheduleState {
            }

            public static final class Scheduled extends ScheduleState {
            }

            public static final class Conflict extends ScheduleState {
            }
        }
    }
}
