/*
 * Describes a recorded airing's status as one of four subclasses: Recording, Uploading, Finished
 * or Failed, each setting its localized display text in its constructor. fromRecordedAiring
 * chooses the subclass from the airing's video state. Finished is built from the airing's watch
 * state, and Failed from a UserException made from the recording error. durationStatusDisplayText
 * builds the Finished text from the total duration and, for a partially watched airing, the time
 * remaining.
 */
package com.raltania.tablo.viewmodel.recordings.airingdetails;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.recorded.RecordedAiringVideoState;
import com.raltania.tablo.model.objects.recorded.RecordingFailedError;
import com.raltania.tablo.model.objects.types.RecordedAiringType;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;
import com.raltania.tablo.viewmodel.recordings.WatchState;

abstract public class Status {

    /**
     * Set only by subclass constructors through setDisplayText; it is null until one of them sets
     * it.
     */
    private Localizable mDisplayText;

    public Localizable getDisplayText() {
        return mDisplayText;
    }

    protected void setDisplayText(Localizable displayText) {
        mDisplayText = displayText;
    }

    public static Status fromRecordedAiring(RecordedAiringType recordedAiring) {
        RecordedAiringVideoState videoState = recordedAiring.getVideoState();
        RecordedAiringVideoState.State recordingState = videoState.getState();

        switch (recordingState) {
            case RECORDING:
                return new Recording();
            case UPLOADING:
                return new Uploading();
            case FINISHED:
                WatchState watchState = WatchState.fromRecordedAiring(recordedAiring);
                return new Finished(watchState);
            case FAILED:
                // A FAILED state is expected to carry an error; if the Guava Optional is absent,
                // get() throws IllegalStateException.
                RecordingFailedError recordingFailedError = videoState.getError().get();
                UserException exception = RecordedAiringExceptions.fromRecordingFailedError(recordingFailedError);
                return new Failed(exception);
            default:
                throw new IllegalStateException("Found unrecognized recording video state: "
                        + videoState.getState());
        }
    }

    /**
     * Example: a duration of 3,600,000 ms with a position of 900,000 ms gives 2,700,000 ms
     * remaining, which goes into the partially watched format ahead of the total duration. With no
     * position, only the total duration goes into the other format.
     */
    private static Localizable durationStatusDisplayText(long durationMillis, Optional<Long> positionMillis) {
        LocalizedString duration = new LocalizedString(
                DisplayFormatter.formattedDurationMillis(durationMillis));

        if (positionMillis.isPresent()) {
            Long remainingMillis = durationMillis - positionMillis.get();

            LocalizedString remainingDuration = new LocalizedString(
                    DisplayFormatter.formattedDurationMillis(remainingMillis));

            LocalizedString formatMessage = new LocalizedString(R.string.recorded_airing_status_partially_watched_format);
            return new LocalizedStringsFormatter(formatMessage, remainingDuration, duration);
        } else {
            LocalizedString formatMessage = new LocalizedString(R.string.recorded_airing_status_not_partially_watched_format);
            return new LocalizedStringsFormatter(formatMessage, duration);
        }
    }

    /**
     * Equality and hash code use only the display text, which every Recording sets from the same
     * string resource.
     */
    public final static class Recording extends Status {

        public Recording() {
            this.setDisplayText(new LocalizedString(R.string.recorded_airing_status_recording_now));
        }

        @Override
        public int hashCode() {
            return this.getDisplayText().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Recording == false) {
                return false;
            }

            Recording that = (Recording) o;
            return this.getDisplayText().equals(that.getDisplayText());
        }
    }

    /**
     * Like Recording, equality and hash code use only the fixed uploading display text.
     */
    public final static class Uploading extends Status {

        public Uploading() {
            this.setDisplayText(new LocalizedString(R.string.recorded_airing_status_uploading_now));
        }

        @Override
        public int hashCode() {
            return this.getDisplayText().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Uploading == false) {
                return false;
            }

            Uploading that = (Uploading) o;
            return this.getDisplayText().equals(that.getDisplayText());
        }
    }

    /**
     * Equality and hash code use the watch state rather than the display text, since the text is
     * derived from it.
     */
    public final static class Finished extends Status {
        private WatchState mWatchState;

        public Finished(WatchState watchState) {
            mWatchState = watchState;

            long duration = watchState.getDurationMillis();
            Optional<Long> position = Optional.absent();

            // Only a partially watched state supplies a position; the cast relies on
            // isPartiallyWatched being true only for WatchState.PartiallyWatched instances.
            if (watchState.isPartiallyWatched()) {
                WatchState.PartiallyWatched partiallyWatchedState = (WatchState.PartiallyWatched)watchState;
                position = Optional.of(partiallyWatchedState.getPositionMillis());
            }

            Localizable displayText = durationStatusDisplayText(duration, position);
            this.setDisplayText(displayText);
        }

        public WatchState getWatchState() {
            return mWatchState;
        }

        @Override
        public int hashCode() {
            return mWatchState.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Finished && this.mWatchState.equals(((Finished) o).getWatchState());
        }
    }

    /**
     * The display text is taken from the exception's localized message, while equality and hash
     * code use the exception itself.
     */
    public final static class Failed extends Status {
        private UserException mException;

        public Failed(UserException exception) {
            mException = exception;
            this.setDisplayText(exception.getLocalizedStringMessage());
        }

        public UserException getException() {
            return mException;
        }

        @Override
        public int hashCode() {
            return mException.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Failed && this.mException.equals(((Failed) o).getException());
        }
    }
}
