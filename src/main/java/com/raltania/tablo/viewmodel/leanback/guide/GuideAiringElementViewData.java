/*
 * Turns a fulfilled guide airing and its channel into view data for one guide cell. The view data
 * pairs the airing's ObjectPath with a Loaded wrapper around display Properties. createFrom passes
 * Loaded.fromFulfilled a function that calls Properties.createFromAiring, which dispatches on the
 * path kind to one builder per airing type. Every builder shares the same helpers for air date,
 * schedule state, broadcast state and qualifiers, and they differ mainly in how the title and
 * number are chosen. match treats the path as identity and full equality as value, so an updated
 * cell can be told apart from a different one.
 */
package com.raltania.tablo.viewmodel.leanback.guide;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring;
import com.raltania.tablo.model.objects.guide.GuideMovieAiring;
import com.raltania.tablo.model.objects.guide.GuideSportEvent;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.Loaded;

/**
 * View data for a single airing element shown in the guide.
 */
public final class GuideAiringElementViewData implements Matchable<GuideAiringElementViewData> {
    /**
     * Identity of the element; match compares only this field to decide whether two instances
     * describe the same airing.
     */
    private final ObjectPath mPath;
    /**
     * Display data built from the airing; equals compares it, so it decides whether a matched
     * element has changed value.
     */
    private final Loaded<Properties> mLoadedProperties;

    private GuideAiringElementViewData(ObjectPath path, Loaded<Properties> loadedProperties) {
        mPath = path;
        mLoadedProperties = loadedProperties;
    }

    public ObjectPath getPath() {
        return mPath;
    }

    public Loaded<Properties> getLoadedProperties() {
        return mLoadedProperties;
    }

    /**
     * The path comes from the fulfilled airing itself, while the properties are derived through
     * the lambda, which captures channel so every builder can format the channel name and the
     * fallback title.
     */
    public static <Airing extends GuideAiringType> GuideAiringElementViewData createFrom(
            Fulfilled<Airing> fulfilledAiring, GuideChannel channel) {
        Loaded<Properties> loadedProperties = Loaded.fromFulfilled(fulfilledAiring,
                fulfilled -> Properties.createFromAiring(fulfilled, channel));

        return new GuideAiringElementViewData(fulfilledAiring.getPath(), loadedProperties);
    }

    /**
     * Formatted strings and flags that a guide cell displays, produced per airing kind by
     * createFromAiring or supplied directly through the public constructor.
     */
    public static final class Properties {
        private final Localizable mTitle;
        /**
         * True when the airing carries no title of its own, set by each builder from
         * getTitle().isPresent(); episodes and sport events then fall back to the schedule summary
         * as title.
         */
        private final boolean mIsPlaceholderTitle;
        /**
         * Present only for episodes that have a number; every other airing kind stores
         * Optional.absent().
         */
        private final Optional<String> mNumber;
        /**
         * Date formatted by formattedDateNoYear, separate from mShortAirDate, which comes from
         * formattedDateShort.
         */
        private final String mAirDate;
        private final ScheduleState mScheduleState;
        private final boolean mIsBroadcasting;
        private final Qualifiers mQualifiers;
        private Localizable mChannel;
        private String mShortAirDate;
        /**
         * Time range text built from the air date and the airing's duration in milliseconds.
         */
        private String mAirTime;

        /**
         * Collapsed form of the airing's schedule state; scheduleStateForAiring defines how the
         * source states map onto these three values.
         */
        public enum ScheduleState {
            UNSCHEDULED,
            SCHEDULED,
            CONFLICT
        }

        public Properties(Localizable title, boolean isPlaceholderTitle, Optional<String> number,
                          String airDate, ScheduleState scheduleState, boolean isBroadcasting,
                          Qualifiers qualifiers, Localizable channel, String shortAirDate, String airTime) {
            mTitle = title;
            mIsPlaceholderTitle = isPlaceholderTitle;
            mNumber = number;
            mAirDate = airDate;
            mScheduleState = scheduleState;
            mIsBroadcasting = isBroadcasting;
            mQualifiers = qualifiers;
            mChannel = channel;
            mShortAirDate= shortAirDate;
            mAirTime = airTime;
        }

        public Localizable getTitle() {
            return mTitle;
        }

        public Optional<String> getNumber() {
            return mNumber;
        }

        public String getAirDate() {
            return mAirDate;
        }

        public ScheduleState getScheduleState() {
            return mScheduleState;
        }

        public boolean isBroadcasting() {
            return mIsBroadcasting;
        }

        public Qualifiers getQualifiers() {
            return mQualifiers;
        }

        public Localizable getChannel() {
            return mChannel;
        }

        public String getShortAirDate() { return mShortAirDate; }

        public String getAirTime() { return mAirTime; }

        public boolean isPlaceholderTitle() {
            return mIsPlaceholderTitle;
        }

        /**
         * Checks the two booleans first, then every other field in turn; each object field is
         * dereferenced, so all of them must be non-null for the comparison to complete.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            Properties that = (Properties) other;

            if (mIsPlaceholderTitle != that.mIsPlaceholderTitle) {
                return false;
            }

            if (mIsBroadcasting != that.mIsBroadcasting) {
                return false;
            }

            if (!mTitle.equals(that.mTitle)) {
                return false;
            }

            if (!mNumber.equals(that.mNumber)) {
                return false;
            }

            if (!mAirDate.equals(that.mAirDate)) {
                return false;
            }

            if (mScheduleState != that.mScheduleState) {
                return false;
            }

            if (!mQualifiers.equals(that.mQualifiers)) {
                return false;
            }

            if (!mChannel.equals(that.mChannel)) {
                return false;
            }

            if (!mShortAirDate.equals(that.mShortAirDate)) {
                return false;
            }

            return mAirTime.equals(that.mAirTime);
        }

        /**
         * A 31-multiplier fold over the same ten fields equals uses, so equal instances hash
         * alike. Booleans count as 1 or 0: with a title hash of 10 and a placeholder title, the
         * first two steps give 31 * 10 + 1 = 311.
         */
        @Override
        public int hashCode() {
            int result = mTitle.hashCode();
            result = 31 * result + (mIsPlaceholderTitle ? 1 : 0);
            result = 31 * result + mNumber.hashCode();
            result = 31 * result + mAirDate.hashCode();
            result = 31 * result + mScheduleState.hashCode();
            result = 31 * result + (mIsBroadcasting ? 1 : 0);
            result = 31 * result + mQualifiers.hashCode();
            result = 31 * result + mChannel.hashCode();
            result = 31 * result + mShortAirDate.hashCode();
            result = 31 * result + mAirTime.hashCode();
            return result;
        }

        /**
         * Dispatches on the kind in the airing's path rather than on its Java class, then casts.
         * The kind and the concrete class must agree or the cast throws ClassCastException, and
         * kinds other than the four handled ones raise IllegalArgumentException.
         */
        public static Properties createFromAiring(GuideAiringType airing, GuideChannel channel) {
            switch (airing.getPath().getKind()) {
                case GUIDE_EPISODE:
                    return createFromGuideEpisode((GuideEpisode) airing, channel);

                case GUIDE_MOVIE_AIRING:
                    return createFromGuideMovieAiring((GuideMovieAiring) airing, channel);

                case GUIDE_SPORT_EVENT:
                    return createFromGuideSportEvent((GuideSportEvent) airing, channel);

                case GUIDE_MANUAL_PROGRAM_AIRING:
                    return createFromGuideManualProgramAiring((GuideManualProgramAiring) airing,
                            channel);

                default:
                    throw new IllegalArgumentException("Unknown GuideAiringType: " + airing);
            }
        }

        /**
         * Episodes are the only kind that keep a number, and they use their own title when it is
         * present.
         */
        private static Properties createFromGuideEpisode(GuideEpisode episode, GuideChannel channel) {
            Localizable title = titleForEpisode(episode, channel);
            // Optional.transform converts a present Integer to its decimal string, so 7 becomes
            // "7"; an absent number stays absent.
            Optional<String> number = episode.getNumber().transform(new Function<Integer, String>() {
                @Override
                public String apply(Integer input) {
                    return String.valueOf(input);
                }
            });
            String airDate = formattedAirDateForAiring(episode);
            ScheduleState scheduleState = scheduleStateForAiring(episode);
            boolean isBroadcasting = isAiringBroadcasting(episode);
            Qualifiers qualifiers = qualifiersForAiring(episode);

            // The placeholder flag is the negation of title presence, matching the branch
            // titleForEpisode took.
            return new Properties(title, !episode.getTitle().isPresent(), number, airDate,
                    scheduleState, isBroadcasting, qualifiers, ChannelFormatter.formatChannelShortName(channel),
                    DisplayFormatter.formattedDateShort(episode.getAiringInfo().getAirDate(), true),
                    DisplayFormatter.formattedTimeRange(episode.getAiringInfo().getAirDate(), episode.getAiringInfo().getDurationMillis()));
        }

        /**
         * Movie airings always display the schedule summary as title, even when they carry a
         * title, while the placeholder flag still reflects whether getTitle() is present.
         */
        private static Properties createFromGuideMovieAiring(GuideMovieAiring movieAiring, GuideChannel channel) {
            Localizable title = defaultTitleForAiring(movieAiring, channel);
            Optional<String> number = Optional.absent();
            String airDate = formattedAirDateForAiring(movieAiring);
            ScheduleState scheduleState = scheduleStateForAiring(movieAiring);
            boolean isBroadcasting = isAiringBroadcasting(movieAiring);
            Qualifiers qualifiers = qualifiersForAiring(movieAiring);

            return new Properties(title, !movieAiring.getTitle().isPresent(), number, airDate,
                    scheduleState, isBroadcasting, qualifiers,
                    ChannelFormatter.formatChannelShortName(channel),
                    DisplayFormatter.formattedDateShort(movieAiring.getAiringInfo().getAirDate(), true),
                    DisplayFormatter.formattedTimeRange(movieAiring.getAiringInfo().getAirDate(), movieAiring.getAiringInfo().getDurationMillis()));
        }

        /**
         * Like episodes, sport events use their own title when present and fall back to the
         * schedule summary otherwise; they never carry a number.
         */
        private static Properties createFromGuideSportEvent(GuideSportEvent sportEvent, GuideChannel channel) {
            Localizable title = titleForSportEvent(sportEvent, channel);
            Optional<String> number = Optional.absent();
            String airDate = formattedAirDateForAiring(sportEvent);
            ScheduleState scheduleState = scheduleStateForAiring(sportEvent);
            boolean isBroadcasting = isAiringBroadcasting(sportEvent);
            Qualifiers qualifiers = qualifiersForAiring(sportEvent);

            return new Properties(title, !sportEvent.getTitle().isPresent(), number, airDate,
                    scheduleState, isBroadcasting, qualifiers,
                    ChannelFormatter.formatChannelShortName(channel),
                    DisplayFormatter.formattedDateShort(sportEvent.getAiringInfo().getAirDate(), true),
                    DisplayFormatter.formattedTimeRange(sportEvent.getAiringInfo().getAirDate(), sportEvent.getAiringInfo().getDurationMillis()));
        }

        /**
         * Same shape as the movie builder: the title is always the schedule summary and the number
         * is absent.
         */
        private static Properties createFromGuideManualProgramAiring(GuideManualProgramAiring programAiring,
                                                                     GuideChannel channel) {
            Localizable title = defaultTitleForAiring(programAiring, channel);
            Optional<String> number = Optional.absent();
            String airDate = formattedAirDateForAiring(programAiring);
            ScheduleState scheduleState = scheduleStateForAiring(programAiring);
            boolean isBroadcasting = isAiringBroadcasting(programAiring);
            Qualifiers qualifiers = qualifiersForAiring(programAiring);

            return new Properties(title, !programAiring.getTitle().isPresent(), number, airDate,
                    scheduleState, isBroadcasting, qualifiers,
                    ChannelFormatter.formatChannelShortName(channel),
                    DisplayFormatter.formattedDateShort(programAiring.getAiringInfo().getAirDate(), true),
                    DisplayFormatter.formattedTimeRange(programAiring.getAiringInfo().getAirDate(), programAiring.getAiringInfo().getDurationMillis()));
        }

        /**
         * A present title is wrapped as a LocalizedString; otherwise the schedule-summary fallback
         * from defaultTitleForAiring is used.
         */
        private static Localizable titleForEpisode(GuideEpisode episode, GuideChannel channel) {
            if (episode.getTitle().isPresent()) {
                return new LocalizedString(episode.getTitle().get());
            } else {
                return defaultTitleForAiring(episode, channel);
            }
        }

        private static Localizable titleForSportEvent(GuideSportEvent sportEvent,
                                                      GuideChannel channel) {
            if (sportEvent.getTitle().isPresent()) {
                return new LocalizedString(sportEvent.getTitle().get());
            } else {
                return defaultTitleForAiring(sportEvent, channel);
            }
        }

        /**
         * Fallback title for untitled airings and the only title for movies and manual programs:
         * the airing's schedule summary without weekday, formatted together with the channel.
         */
        private static Localizable defaultTitleForAiring(GuideAiringType airing, GuideChannel channel) {
            return AiringDetailsFormatter.scheduleSummaryWithoutWeekdayForAiring(airing, channel);
        }

        private static String formattedAirDateForAiring(GuideAiringType airing) {
            return DisplayFormatter.formattedDateNoYear(airing.getAiringInfo().getAirDate(), true);
        }

        /**
         * Maps the airing's schedule state onto three display states. NONE, UNSCHEDULED and
         * SKIPPED all display as UNSCHEDULED, and any value not listed throws
         * IllegalArgumentException.
         */
        private static ScheduleState scheduleStateForAiring(GuideAiringType airing) {
            switch (airing.getScheduleInfo().getState()) {
                case NONE:
                case UNSCHEDULED:
                case SKIPPED:
                    return ScheduleState.UNSCHEDULED;

                case SCHEDULED:
                    return ScheduleState.SCHEDULED;

                case CONFLICT:
                    return ScheduleState.CONFLICT;

                default:
                    throw new IllegalArgumentException("Unknown airing Schedule: " + airing.getScheduleInfo());
            }
        }

        /**
         * Derives the broadcasting flag from the airing info through BroadcastState, the same
         * airing info the date and time strings are formatted from.
         */
        private static boolean isAiringBroadcasting(GuideAiringType airing) {
            return BroadcastState.create(airing.getAiringInfo()).isBroadcasting();
        }

        /**
         * Converts the airing's own qualifiers into the view-model Qualifiers type that
         * Properties.equals compares.
         */
        private static Qualifiers qualifiersForAiring(GuideAiringType airing) {
            return Qualifiers.fromAiringQualifiers(airing.getQualifiers());
        }
    }

    /**
     * Equal paths mean the same airing. In that case the result is EQUAL_VALUE when equals also
     * holds, which with equal paths comes down to the loaded properties, and INEQUAL_VALUE
     * otherwise. Different paths give DIFFERENT_IDENTITY without comparing the properties. other
     * must be non-null because its path is read directly.
     */
    @Override
    public MatchResult match(GuideAiringElementViewData other) {
        if (mPath.equals(other.mPath)) {
            if (equals(other)) {
                return MatchResult.SAME_IDENTITY_EQUAL_VALUE;
            } else {
                return MatchResult.SAME_IDENTITY_INEQUAL_VALUE;
            }
        } else {
            return MatchResult.DIFFERENT_IDENTITY;
        }
    }

    /**
     * Unlike Properties.equals, this tolerates null fields: two null paths or two null properties
     * count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        GuideAiringElementViewData that = (GuideAiringElementViewData) other;

        if (mPath != null ? !mPath.equals(that.mPath) : that.mPath != null) {
            return false;
        }

        if (mLoadedProperties != null ? !mLoadedProperties.equals(that.mLoadedProperties)
                : that.mLoadedProperties != null) {
            return false;
        }

        return true;
    }

    /**
     * Null fields hash as 0, matching the null handling in equals, before HashUtil.combine folds
     * the two codes.
     */
    @Override
    public int hashCode() {
        int pathCode = mPath != null ? mPath.hashCode() : 0;
        int loadedPropertiesCode = mLoadedProperties != null ? mLoadedProperties.hashCode() : 0;

        return HashUtil.combine(pathCode, loadedPropertiesCode);
    }

    @Override
    public String toString() {
        return "GuideAiringElementViewData{" + "mPath=" + mPath + ", mLoadedProperties=" + mLoadedProperties + '}';
    }
}
