/*
 * Immutable watched-state value built from a recorded airing. fromRecordedAiring reads the
 * airing's video state and user info and returns one of three final subtypes, and each reports a
 * duration in milliseconds and a progress fraction. Callers test the case with the is methods and
 * then use cast to reach data that only one subtype has, such as PartiallyWatched's position.
 * Equality and hashing depend on the subtype and its field values, so two states can be compared
 * to detect a change.
 */
package com.raltania.tablo.viewmodel.recordings;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.objects.recorded.RecordedAiringUserInfo;
import com.raltania.tablo.model.objects.types.RecordedAiringType;

import java.util.concurrent.TimeUnit;

/**
 * Immutable "value" struct for a recording's watched state.
 *
 * The watched state can be:
 *  - Unwatched
 *  - Partially Watched
 *  - Watched
 *
 * Durations and positions are represented in milliseconds.
 */
public abstract class WatchState {

    private WatchState() {
        // This class cannot be instantiated directly. See the static factory method for more details.
    }

    public static final class Watched extends WatchState {
        private long mDurationMillis;

        public Watched() {
            mDurationMillis = 0;
        }

        public Watched(long durationMillis) {
            mDurationMillis = durationMillis;
        }

        @Override
        public long getDurationMillis() {
            return mDurationMillis;
        }

        @Override
        public boolean equals(Object o) {
            // Objects that are not Watched fall through to Object.equals, which is identity, so
            // they never equal a Watched; two Watched instances match on duration alone.
            if (!(o instanceof Watched)) return super.equals(o);
            Watched that = (Watched) o;
            return this.mDurationMillis == that.getDurationMillis();
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit duration into an int by XOR-ing its high and low halves; for
            // 1,800,000 ms the high half is zero, so the hash is 1800000.
            return (int) (mDurationMillis ^ (mDurationMillis >>> 32));
        }

        @Override
        public float getProgress() {
            // Watched reports full progress whatever its duration, including the zero-duration
            // default.
            return 1.0f;
        }
    }

    public static final class Unwatched extends WatchState {
        private long mDurationMillis;

        public Unwatched() {
            mDurationMillis = 0;
        }

        public Unwatched(long durationMillis) {
            mDurationMillis = durationMillis;
        }

        @Override
        public long getDurationMillis() {
            return mDurationMillis;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Unwatched)) return super.equals(o);
            Unwatched that = (Unwatched) o;
            return this.mDurationMillis == that.getDurationMillis();
        }

        @Override
        public int hashCode() {
            return (int) (mDurationMillis ^ (mDurationMillis >>> 32));
        }

        @Override
        public float getProgress() {
            // Unwatched reports zero progress whatever its duration.
            return 0.0f;
        }
    }

    public static final class PartiallyWatched extends WatchState {
        private long mDurationMillis;
        private long mPositionMillis;

        public PartiallyWatched(long positionMillis, long durationMillis) {
            mDurationMillis = durationMillis;
            mPositionMillis = positionMillis;
        }

        @Override
        public long getDurationMillis() {
            return mDurationMillis;
        }

        public long getPositionMillis() {
            return mPositionMillis;
        }

        @Override
        public float getProgress() {
            // Float division: position 600,000 over duration 1,800,000 gives about 0.333. A zero
            // duration yields infinity or NaN rather than an exception, and a position past the
            // duration gives more than 1.
            return (float) mPositionMillis / mDurationMillis;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PartiallyWatched)) return super.equals(o);
            PartiallyWatched that = (PartiallyWatched) o;
            return mDurationMillis == that.getDurationMillis() && mPositionMillis == that.getPositionMillis();
        }

        @Override
        public int hashCode() {
            int duration = (int) (mDurationMillis ^ (mDurationMillis >>> 32));
            int position = (int) (mPositionMillis ^ (mPositionMillis >>> 32));
            // Both longs are folded as in the other subtypes and then merged by HashUtil.combine,
            // so equal states hash alike.
            return HashUtil.combine(duration, position);
        }
    }

    public abstract long getDurationMillis();

    public boolean isUnwatched() {
        return this instanceof Unwatched;
    }

    public boolean isPartiallyWatched() {
        return this instanceof PartiallyWatched;
    }

    public boolean isWatched() {
        return this instanceof Watched;
    }

    public static WatchState fromRecordedAiring(RecordedAiringType recordedAiring) {
        RecordedAiringUserInfo userInfo = recordedAiring.getUserInfo();
        switch(recordedAiring.getVideoState().getState()) {
            case UPLOADING:
            case RECORDING:
                // While the video is still uploading or recording, no duration is read: the state
                // uses the zero-duration constructors and only the user's watched flag.
                return userInfo.isWatched() ? new Watched() : new Unwatched();
            case FINISHED:
                // For a finished video, the duration comes from the video info in seconds and is
                // converted; for example, 1800 s becomes 1,800,000 ms, and widening an int to long
                // milliseconds cannot overflow.
                int videoDuration = recordedAiring.getVideoState().getVideoInfo().getDurationSeconds();
                long videoDurationMs = TimeUnit.SECONDS.toMillis(videoDuration);
                // A saved position takes priority over the watched flag, so any finished airing
                // with a position becomes PartiallyWatched; for example, 600 s into an 1800 s
                // video gives 600,000 of 1,800,000 ms.
                if (userInfo.getPositionSeconds().isPresent()) {
                    int videoPosition = userInfo.getPositionSeconds().get();
                    long videoPositionMs = TimeUnit.SECONDS.toMillis(videoPosition);
                    return new PartiallyWatched(videoPositionMs, videoDurationMs);
                }
                return userInfo.isWatched() ? new Watched(videoDurationMs) : new Unwatched(videoDurationMs);
            case FAILED:
                // A failed recording counts as watched, with zero duration.
                return new Watched();
            default:
                // Reached for any state value that the cases above do not handle.
                throw new IllegalStateException("Watch State is not one of the valid watch states.");
        }
    }

    @SuppressWarnings("unchecked")
    public final <T extends WatchState> T cast() {
        return (T) this;
    }

    public abstract float getProgress();
}
