/*
 * Builds the display properties of a recorded airing: title, schedule summary, plot, status,
 * protected flag and warning messages. It streams them as a content source that is aware of the
 * loading state. contentSourceForAiring picks a subscription by the path's kind, pairs each airing
 * update with its channel, and maps the pair to a Properties value through one of four
 * transformers. Warnings become localized messages in the constructor, and equality ignores the
 * raw airing, so two updates whose displayed fields are identical compare equal.
 */
package com.raltania.tablo.viewmodel.recordings.airingdetails;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.Pair;
import com.raltania.common.collections.CollectionUtil;
import com.raltania.common.collections.ListUtil;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedEpisode;
import com.raltania.tablo.model.objects.recorded.RecordedManualProgramAiring;
import com.raltania.tablo.model.objects.recorded.RecordedMovieAiring;
import com.raltania.tablo.model.objects.recorded.RecordedSportEvent;
import com.raltania.tablo.model.objects.recorded.warnings.RecordedAiringWarning;
import com.raltania.tablo.model.objects.types.RecordedAiringType;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.ContentSource;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

import java.util.Collections;
import java.util.List;

/**
 * Contains properties which describe a recorded airing.
 */
public class Properties {
    /**
     * Raw airing kept for callers; it is left out of equals and hashCode but included in toString.
     */
    private RecordedAiringType mAiring;

    private String mTitle;
    private Localizable mSchedule;
    private Optional<String> mPlot;
    private Status mStatus;
    private boolean mProtected;
    /**
     * Built once in the constructor from the airing's video-state warnings, with UNKNOWN codes
     * left out.
     */
    private List<Localizable> mWarnings;


    public Properties(RecordedAiringType recordedAiring,
                      String title,
                      Localizable schedule,
                      Optional<String> plot,
                      Status status,
                      boolean isProtected) {
        mAiring = recordedAiring;
        mTitle = title;
        mSchedule = schedule;
        mPlot = plot;
        mStatus = status;
        mProtected = isProtected;
        // Warnings come from the airing itself rather than from a parameter, so recordedAiring and
        // its warnings list must be non-null or construction throws NullPointerException.
        mWarnings = createWarningMessagesFrom(recordedAiring.getVideoState().getWarnings());
    }

    public RecordedAiringType getAiring() {
        return mAiring;
    }

    public String getTitle() {
        return mTitle;
    }

    public Localizable getSchedule() {
        return mSchedule;
    }

    public Optional<String> getPlot() {
        return mPlot;
    }

    public Status getStatus() {
        return mStatus;
    }

    public List<Localizable> getWarnings() {
        // Read-only view over the internal list, so callers cannot add or remove warnings.
        return Collections.unmodifiableList(mWarnings);
    }

    public boolean isProtected() {
        return mProtected;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, hashing the warnings list through
        // CollectionUtil; mAiring is left out, so values that display the same hash alike.
        return HashUtil.combine(
                mTitle.hashCode(),
                mSchedule.hashCode(),
                mPlot.hashCode(),
                mStatus.hashCode(),
                ((Boolean) mProtected).hashCode(),
                CollectionUtil.hashCode(mWarnings));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Properties)) return false;
        Properties that = (Properties) obj;
        // Compares the displayed fields only. The warnings are checked against that.getWarnings(),
        // an unmodifiable view, which List equality compares element by element.
        return this.mTitle.equals(that.getTitle())
                && this.mSchedule.equals(that.getSchedule())
                && this.mPlot.equals(that.getPlot())
                && this.mStatus.equals(that.getStatus())
                && this.mProtected == (that.isProtected())
                && this.mWarnings.equals(that.getWarnings());
    }

    @Override
    public String toString() {
        // Unlike equals, this includes the raw airing, which helps tell apart values that compare
        // equal.
        return "Properties{" +
                "mAiring=" + mAiring +
                ", mTitle='" + mTitle + '\'' +
                ", mSchedule=" + mSchedule +
                ", mPlot=" + mPlot +
                ", mStatus=" + mStatus +
                ", mProtected=" + mProtected +
                ", mWarnings=" + ListUtil.toString(mWarnings) +
                '}';
    }

    private static final List<Localizable> createWarningMessagesFrom(List<RecordedAiringWarning> recordedAiringWarnings) {
        // Keeps the order of the source warnings; for example, NETWORK, UNKNOWN, DISK_ERROR yields
        // two messages, the network one and then the disk error one. An empty input gives an empty
        // list.
        List<Localizable> messages = Lists.newArrayList();
        for (RecordedAiringWarning warning : recordedAiringWarnings) {
            // UNKNOWN codes are dropped here, so messageForWarning never receives them.
            if (warning.getCode() == RecordedAiringWarning.WarningCode.UNKNOWN) continue;

            messages.add(messageForWarning(warning));
        }
        return messages;
    }

    /**
     * Convert a recorded airing warning code into a user displayable warning description.
     *
     * @param recordedAiringWarning A recorded airing warning object.
     * @return A user displayable message for the supplied warning code.
     */
    private static final Localizable messageForWarning(RecordedAiringWarning recordedAiringWarning) {
        // Each listed code maps to its own string resource, and any code not listed falls to the
        // default branch.
        switch (recordedAiringWarning.getCode()) {
            case NETWORK:
                return new LocalizedString(R.string.recording_warning_network);
            case UPLOAD_SEGMENT_FAILED:
                return new LocalizedString(R.string.recording_warning_upload_segment_failed);
            case NETWORK_ERROR:
                return new LocalizedString(R.string.recording_warning_network_error);
            case NETWORK_SLOW:
                return new LocalizedString(R.string.recording_warning_network_slow);
            case STOPPED:
                return new LocalizedString(R.string.recording_warning_stopped);
            case HARD_DRIVE_NOT_CONNECTED:
                return new LocalizedString(R.string.recording_warning_no_storage_available);
            case HARD_DRIVE_FULL:
                return new LocalizedString(R.string.recording_warning_disk_full);
            case TUNER_UNAVAILABLE:
                return new LocalizedString(R.string.recording_warning_no_tuner_available);
            case TUNER_OFFLINE:
                return new LocalizedString(R.string.recording_warning_tuner_offline);
            case SIGNAL_TOO_WEAK:
                return new LocalizedString(R.string.recording_warning_weak_signal);
            case INTERNAL_ERROR:
                return new LocalizedString(R.string.recording_warning_internal_error);
            case DISK_ERROR:
                return new LocalizedString(R.string.recording_warning_disk_error);
            default:
                return new LocalizedString("");
        }
    }

    /**
     * A ContentSource of Loaded AiringDetails properties.
     *
     * @param tablo The {@link Tablo} object.
     * @param recordedAiring The recorded airing ObjectPath.
     * @return A ContentSource of Loaded AiringDetails properties.
     */
    public static ContentSource<Loaded<Properties>> contentSourceForAiring(Tablo tablo, ObjectPath recordedAiring) {
        // subscribeAiringProperties runs immediately, so an unsupported path kind throws from this
        // method itself instead of arriving as a stream error. toLoaded wraps each Properties
        // value as Loaded and is given RecordedAiringExceptions.fromException for errors.
        Observable<Loaded<Properties>> productionSource = subscribeAiringProperties(tablo, recordedAiring)
                .compose(new toLoaded<>(RecordedAiringExceptions::fromException));

        // ignoreElements turns waitUntilOpened into a completion signal. The airing subscription
        // starts only after that signal completes, and it never starts if the signal errors.
        Observable<Loaded<Properties>> propertiesSource = tablo.waitUntilOpened()
                .ignoreElements()
                .andThen(productionSource);
        // A loading value goes out first, so subscribers have a state before the device opens;
        // after it comes one Loaded value per airing or channel update.
        Observable<Loaded<Properties>> source = Observable.just(Loaded.<Properties>loading()).concatWith(propertiesSource);
        return new ContentSource<>(source, tablo.didOpen());
    }

    private static Observable<Properties> subscribeAiringProperties(Tablo tablo, ObjectPath recordedAiring) {
        // Dispatches on the path's kind, and each case subscribes to the typed airing and converts
        // it with the matching transformer.
        switch (recordedAiring.getKind()) {
            case RECORDED_EPISODE:
                return tablo.getAPI().subscribeRecordedEpisode(recordedAiring)
                        .compose(new fromRecordedEpisode(tablo));
            case RECORDED_MOVIE_AIRING:
                return tablo.getAPI().subscribeRecordedMovieAiring(recordedAiring)
                        .compose(new fromRecordedMovieAiring(tablo));
            case RECORDED_SPORT_EVENT:
                return tablo.getAPI().subscribeRecordedSportEvent(recordedAiring)
                        .compose(new fromRecordedSportEvent(tablo));
            case RECORDED_MANUAL_PROGRAM_AIRING:
                return tablo.getAPI().subscribeRecordedManualProgramAiring(recordedAiring)
                        .compose(new fromRecordedManualProgramAiring(tablo));
            default:
                // Thrown synchronously for a path of any other kind.
                throw new IllegalArgumentException("Expected path to be a recorded airing type: " + recordedAiring);
        }
    }

    /**
     * Turns each sport event update into Properties, using the API of the held Tablo to fetch the
     * event's channel for the schedule summary.
     */
    private static final class fromRecordedSportEvent implements ObservableTransformer<RecordedSportEvent, Properties> {
        private final Tablo mTablo;

        public fromRecordedSportEvent(Tablo tablo) {
            mTablo = tablo;
        }

        @Override
        public ObservableSource<Properties> apply(Observable<RecordedSportEvent> observable) {
            // switchMap drops the channel subscription of an older event when a new event arrives,
            // so each Properties pairs the latest event with its channel, and a channel update on
            // its own also produces a new value.
            return observable
                    .switchMap(recordedSportEvent -> {
                        return mTablo.getAPI().subscribeRecordedChannel(recordedSportEvent.getAiringInfo().getChannelPath())
                                .map(channel -> new Pair<>(recordedSportEvent, channel));
                    })
                    .map(pair -> {
                        RecordedSportEvent sportEvent = pair.getFirst();
                        String weekday = AiringDetailsFormatter.weekdayTitleForAiring(sportEvent);

                        // Uses the event's own title when it is present, and otherwise the weekday
                        // title from AiringDetailsFormatter.
                        String title = sportEvent.getTitle().or(weekday);
                        Localizable schedule = AiringDetailsFormatter.scheduleSummaryForAiring(sportEvent, pair.getSecond());

                        Optional<String> plot = sportEvent.getPlot();
                        // Status is derived from the airing by Status.fromRecordedAiring, and the
                        // protected flag comes from its user info.
                        Status status = Status.fromRecordedAiring(sportEvent);
                        boolean isProtected = sportEvent.getUserInfo().isProtected();
                        return new Properties(sportEvent, title, schedule, plot, status, isProtected);
                    });

        }
    }

    /**
     * Episode counterpart of the sport event transformer; its private constructor is still
     * reachable from the enclosing class.
     */
    private static final class fromRecordedEpisode implements ObservableTransformer<RecordedEpisode, Properties> {
        private final Tablo mTablo;

        private fromRecordedEpisode(Tablo tablo) {
            mTablo = tablo;
        }

        @Override
        public ObservableSource<Properties> apply(Observable<RecordedEpisode> observable) {
            return observable
                    .switchMap(recordedEpisode -> {
                        return mTablo.getAPI().subscribeRecordedChannel(recordedEpisode.getAiringInfo().getChannelPath())
                                .map(channel -> new Pair<>(recordedEpisode, channel));
                    })
                    .map(pair -> {
                        RecordedEpisode episode = pair.getFirst();
                        String weekday = AiringDetailsFormatter.weekdayTitleForAiring(episode);

                        // As with sport events, the episode's title is used when present, with the
                        // weekday title as the fallback, and the plot comes from the episode.
                        String title = episode.getTitle().or(weekday);
                        Localizable schedule = AiringDetailsFormatter.scheduleSummaryForAiring(episode, pair.getSecond());

                        Optional<String> plot = episode.getPlot();
                        Status status = Status.fromRecordedAiring(episode);
                        boolean isProtected = episode.getUserInfo().isProtected();
                        return new Properties(episode, title, schedule, plot, status, isProtected);
                    });
        }
    }

    /**
     * Movie counterpart that pairs each airing with its channel in the same way.
     */
    private static final class fromRecordedMovieAiring implements ObservableTransformer<RecordedMovieAiring, Properties> {
        private final Tablo mTablo;

        public fromRecordedMovieAiring(Tablo tablo) {
            mTablo = tablo;
        }

        @Override
        public ObservableSource<Properties> apply(Observable<RecordedMovieAiring> observable) {
            return observable
                    .switchMap(recordedMovieAiring -> {
                        return mTablo.getAPI().subscribeRecordedChannel(recordedMovieAiring.getAiringInfo().getChannelPath())
                                .map(channel -> new Pair<>(recordedMovieAiring, channel));
                    })
                    .map(pair -> {
                        RecordedMovieAiring movie = pair.getFirst();
                        String weekday = AiringDetailsFormatter.weekdayTitleForAiring(movie);

                        // Movies always get the weekday title and an absent plot, whatever the
                        // airing holds.
                        String title = weekday;
                        Localizable schedule = AiringDetailsFormatter.scheduleSummaryForAiring(movie, pair.getSecond());

                        Optional<String> plot = Optional.absent();
                        Status status = Status.fromRecordedAiring(movie);
                        boolean isProtected = movie.getUserInfo().isProtected();
                        return new Properties(movie, title, schedule, plot, status, isProtected);
                    });
        }
    }

    /**
     * Manual-program counterpart, built like the movie transformer.
     */
    private static final class fromRecordedManualProgramAiring implements ObservableTransformer<RecordedManualProgramAiring, Properties> {
        private final Tablo mTablo;

        public fromRecordedManualProgramAiring(Tablo tablo) {
            mTablo = tablo;
        }

        @Override
        public ObservableSource<Properties> apply(Observable<RecordedManualProgramAiring> observable) {
            return observable
                    .switchMap(recordedMovieAiring -> {
                        return mTablo.getAPI().subscribeRecordedChannel(recordedMovieAiring.getAiringInfo().getChannelPath())
                                .map(channel -> new Pair<>(recordedMovieAiring, channel));
                    })
                    .map(pair -> {
                        RecordedManualProgramAiring ma = pair.getFirst();
                        String weekday = AiringDetailsFormatter.weekdayTitleForAiring(ma);

                        // As with movies, the title is always the weekday title and the plot is
                        // absent.
                        String title = weekday;
                        Localizable schedule = AiringDetailsFormatter.scheduleSummaryForAiring(ma, pair.getSecond());

                        Optional<String> plot = Optional.absent();
                        Status status = Status.fromRecordedAiring(ma);
                        boolean isProtected = ma.getUserInfo().isProtected();
                        return new Properties(ma, title, schedule, plot, status, isProtected);
                    });
        }
    }
}
