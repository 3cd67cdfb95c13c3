/*
 * Holds an immutable description of a recorded video's playback data: duration, frame size, airing
 * and recorded offsets, seek position, commercial-skip state, audio format and a cloud flag.
 * VideoInfo, Dimensions and RecordedOffsets have private constructors, so outside code gets them
 * only from the nested Gson deserializers. VideoInfo.Deserializer reads the top-level object,
 * hands nested values to APIParser and fills gaps with defaults: zeroed airing offsets, recorded
 * offsets taken from "schedule_offsets", a seek derived from the recorded start, a None skip state
 * and false for cloud. Offsets and seek arrive in seconds and are stored in milliseconds.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.server.SettingsInfo;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

/**
 * Every field is final and set once, so an instance can be shared freely; equals and hashCode
 * dereference the object-typed fields and so rely on the deserializer having filled each one.
 */
public final class VideoInfo {
    private final int mDurationSeconds;
    private final Dimensions mDimensions;
    private final ScheduleOffsets mAiringOffsets;
    private final RecordedOffsets mRecordedOffsets;
    private final CommercialSkipState mCommercialSkipState;
    /**
     * Playback start position in milliseconds, taken from the "seek" seconds or derived from a
     * negative recorded start offset.
     */
    private final long mSeekMillis;
    private final SettingsInfo.AudioFormat mAudioFormat;
    /**
     * False whenever the JSON has no "cloud" value.
     */
    private final boolean mIsCloudDVRRecording;

    private VideoInfo(int durationSeconds, Dimensions dimensions, ScheduleOffsets airingOffsets,
                      RecordedOffsets recordedOffsets, CommercialSkipState commercialSkipState,
                      long seekMillis, SettingsInfo.AudioFormat audioFormat, boolean isCloudDVRRecording) {
        mDurationSeconds = durationSeconds;
        mDimensions = dimensions;
        mAiringOffsets = airingOffsets;
        mRecordedOffsets = recordedOffsets;
        mCommercialSkipState = commercialSkipState;
        mSeekMillis = seekMillis;
        mAudioFormat = audioFormat;
        mIsCloudDVRRecording = isCloudDVRRecording;
    }

    public int getDurationSeconds() {
        return mDurationSeconds;
    }

    public Dimensions getDimensions() {
        return mDimensions;
    }

    public ScheduleOffsets getAiringOffsets() {
        return mAiringOffsets;
    }

    public RecordedOffsets getRecordedOffsets() {
        return mRecordedOffsets;
    }

    public long getSeekMillis() {
        return mSeekMillis;
    }

    public CommercialSkipState getCommercialSkipState() {
        return mCommercialSkipState;
    }

    public boolean isCloudDVRRecording() {
        return mIsCloudDVRRecording;
    }

    public SettingsInfo.AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoInfo videoInfo = (VideoInfo) o;

        if (mDurationSeconds != videoInfo.mDurationSeconds) return false;
        if (mSeekMillis != videoInfo.mSeekMillis) return false;
        if (mIsCloudDVRRecording != videoInfo.mIsCloudDVRRecording) return false;
        if (!mDimensions.equals(videoInfo.mDimensions)) return false;
        if (!mAiringOffsets.equals(videoInfo.mAiringOffsets)) return false;
        if (!mRecordedOffsets.equals(videoInfo.mRecordedOffsets)) return false;
        if (!mCommercialSkipState.equals(videoInfo.mCommercialSkipState)) return false;
        // Audio formats are compared by reference rather than with equals.
        return mAudioFormat == videoInfo.mAudioFormat;
    }

    @Override
    public int hashCode() {
        int result = mDurationSeconds;
        result = 31 * result + mDimensions.hashCode();
        result = 31 * result + mAiringOffsets.hashCode();
        result = 31 * result + mRecordedOffsets.hashCode();
        // Folds the 64-bit seek into 32 bits by XORing its high and low halves, as Long.hashCode
        // does; a seek of 5000 has a zero high half and so contributes 5000.
        result = 31 * result + (int) (mSeekMillis ^ (mSeekMillis >>> 32));
        result = 31 * result + mCommercialSkipState.hashCode();
        result = 31 * result + mAudioFormat.hashCode();
        // Uses the same eight fields as equals, so equal instances always produce equal hash
        // codes.
        result = 31 * result + (mIsCloudDVRRecording ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "mDurationSeconds=" + mDurationSeconds +
                ", mDimensions=" + mDimensions +
                ", mAiringOffsets=" + mAiringOffsets +
                ", mRecordedOffsets=" + mRecordedOffsets +
                ", mSeekMillis=" + mSeekMillis +
                ", mCommercialSkipState=" + mCommercialSkipState +
                ", mAudioFormat=" + mAudioFormat +
                ", mIsCloudDVRRecording=" + mIsCloudDVRRecording +
                '}';
    }

    /**
     * Frame width and height exactly as read from the JSON "width" and "height" values, with no
     * scaling.
     */
    public static final class Dimensions {
        private final int mWidth;
        private final int mHeight;

        private Dimensions(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public String toString() {
            return "Dimensions(" + mWidth + ", " + mHeight + ")";
        }

        @Override
        public int hashCode() {
            return HashUtil.combine(mWidth, mHeight);
        }

        @Override
        public boolean equals(Object obj) {
            // Dimensions is final, so instanceof here behaves like a class comparison; a null
            // argument fails instanceof and yields false.
            if (!(obj instanceof Dimensions))
                return false;

            final Dimensions d = (Dimensions) obj;
            return mWidth == d.getWidth() && mHeight == d.getHeight();
        }

        public static final class Deserializer implements JsonDeserializer<Dimensions> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public Dimensions deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Both keys are required; a missing one makes get return null and the following
                // getAsInt throw.
                final JsonObject jsonObject = json.getAsJsonObject();
                final int width = jsonObject.get("width").getAsInt();
                final int height = jsonObject.get("height").getAsInt();
                return new Dimensions(width, height);
            }
        }
    }

    /**
     * Start and end offsets in milliseconds; the start may be negative, which the VideoInfo
     * deserializer turns into a seek position.
     */
    public static final class RecordedOffsets {
        private final long mStartMillis;
        private final long mEndMillis;

        private RecordedOffsets(long startMillis, long endMillis) {
            mStartMillis = startMillis;
            mEndMillis = endMillis;
        }

        public long getStartMillis() {
            return mStartMillis;
        }

        public long getEndMillis() {
            return mEndMillis;
        }

        @Override
        public String toString() {
            return "RecordedOffsets(" + mStartMillis + ", " + mEndMillis + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RecordedOffsets that = (RecordedOffsets) o;

            if (mStartMillis != that.mStartMillis) return false;
            return mEndMillis == that.mEndMillis;
        }

        @Override
        public int hashCode() {
            int result = (int) (mStartMillis ^ (mStartMillis >>> 32));
            result = 31 * result + (int) (mEndMillis ^ (mEndMillis >>> 32));
            return result;
        }

        public static final class Deserializer implements JsonDeserializer<RecordedOffsets> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public RecordedOffsets deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject jsonObject = json.getAsJsonObject();
                // Offsets are read as int seconds and widened to long before conversion, so even
                // the largest int times 1000 fits; for example, a start of -30 becomes -30000 ms.
                final int startOffset = jsonObject.get("start").getAsInt();
                final int endOffset = jsonObject.get("end").getAsInt();
                final long startMillis = TimeUnit.SECONDS.toMillis(startOffset);
                final long endMillis = TimeUnit.SECONDS.toMillis(endOffset);
                return new RecordedOffsets(startMillis, endMillis);
            }
        }
    }

    /**
     * A closed set of states: the private constructor means only the nested classes can extend it.
     * States without data are equal when they have the same class; Error also compares its
     * error type.
     */
    public static abstract class CommercialSkipState {
        private CommercialSkipState() {}

        @Override
        public boolean equals(Object o) {
            return this == o || (o != null && getClass() == o.getClass());
        }

        @Override
        public int hashCode() {
            // Hashing the class name keeps hashCode consistent with the class-based equals: two
            // Ready instances hash alike, while Ready and Processing most likely differ.
            return getClass().getName().hashCode();
        }

        /**
         * Used by the VideoInfo deserializer when the JSON has no "comskip" value.
         */
        public static CommercialSkipState createDefault() {
            return new None();
        }

        public static final class Processing extends CommercialSkipState {}
        public static final class Ready extends CommercialSkipState {}
        public static final class Empty extends CommercialSkipState {}

        public enum ErrorType {
            NETWORK,
            UNSUITABLE,
            FILTERED,
            RECEPTION,
            INTERNAL
        }

        public static final class Error extends CommercialSkipState {
            private final ErrorType mErrorType;

            public Error(ErrorType errorType) {
                mErrorType = errorType;
            }

            public ErrorType getErrorType() {
                return mErrorType;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Error error = (Error) o;

                return mErrorType == error.mErrorType;
            }

            @Override
            public int hashCode() {
                // Hashes only the error type, matching equals; the deserializer always passes a
                // non-null type.
                return mErrorType.hashCode();
            }

            @Override
            public String toString() {
                return "Error{" +
                        "mErrorType=" + mErrorType +
                        '}';
            }
        }

        public static final class None extends CommercialSkipState {}

        public static final class Deserializer implements JsonDeserializer<CommercialSkipState> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public CommercialSkipState deserialize(JsonElement json, Type typeOfT,
                                                           JsonDeserializationContext context) throws JsonParseException {
                final JsonObject jsonObject = json.getAsJsonObject();

                // The "state" key is required; a missing key throws, and any unrecognised state
                // string falls to None.
                switch (jsonObject.get("state").getAsString()) {
                    case "processing": return new Processing();
                    case "ready": return new Ready();
                    case "empty": return new Empty();
                    case "error":
                        final String errorString;
                        // A missing or JSON-null "error" is replaced by "unknown", which matches
                        // no case below and so becomes INTERNAL.
                        if (!jsonObject.has("error") || jsonObject.get("error").isJsonNull())
                            errorString = "unknown";
                        else
                            errorString = jsonObject.get("error").getAsString();
                        switch (errorString) {
                            case "network": return new Error(ErrorType.NETWORK);
                            case "unsuitable": return new Error(ErrorType.UNSUITABLE);
                            case "filtered": return new Error(ErrorType.FILTERED);
                            case "reception": return new Error(ErrorType.RECEPTION);
                            // "skipped" and "unsuitable" both give UNSUITABLE, so callers cannot
                            // tell the two apart.
                            case "skipped": return new Error(ErrorType.UNSUITABLE);
                            case "internal": return new Error(ErrorType.INTERNAL);
                            default: return new Error(ErrorType.INTERNAL);
                        }
                    // The explicit "none" case gives the same result as the default branch.
                    case "none": return new None();
                    default: return new None();
                }
            }
        }
    }

    public static final class Deserializer implements JsonDeserializer<VideoInfo> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public VideoInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            // "duration" is required and read as whole seconds; a missing key throws.
            final int durationSeconds = jsonObject.get("duration").getAsInt();
            final Dimensions dimensions = APIParser.deserializeV1(context, jsonObject, Dimensions.class);
            // The supplier runs only when "airing_offsets" is absent, giving offsets with source
            // NONE and both values zero.
            final ScheduleOffsets airingOffsets = APIParser.deserializeOptional(context, jsonObject.get("airing_offsets"),
                    ScheduleOffsets.class).or(new Supplier<ScheduleOffsets>() {
                @Override
                public ScheduleOffsets get() {
                    return new ScheduleOffsets(ScheduleOffsets.OffsetSource.NONE, 0, 0);
                }
            });
            // When "recorded_offsets" is absent, "schedule_offsets" becomes required: if both are
            // missing, get returns null and getAsJsonObject throws. The same
            // seconds-to-milliseconds conversion applies, so start 60 and end 1800 become 60000
            // and 1800000 ms.
            final RecordedOffsets recordedOffsets = APIParser.deserializeOptional(context, jsonObject.get("recorded_offsets"),
                    RecordedOffsets.class).or(new Supplier<RecordedOffsets>() {
                @Override
                public RecordedOffsets get() {
                    final JsonObject scheduleOffsets = jsonObject.get("schedule_offsets").getAsJsonObject();
                    final int startSeconds = scheduleOffsets.get("start").getAsInt();
                    final int endSeconds = scheduleOffsets.get("end").getAsInt();
                    final long startMillis = TimeUnit.SECONDS.toMillis(startSeconds);
                    final long endMillis = TimeUnit.SECONDS.toMillis(endSeconds);
                    return new RecordedOffsets(startMillis, endMillis);
                }
            });
            // Must run after recordedOffsets is built, because the fallback below reads it; a
            // present "seek" of 12 seconds becomes 12000 ms.
            long seekMillis = APIParser.deserializeOptional(context, jsonObject.get("seek"), Long.class).transform(new Function<Long, Long>() {
                @Override
                public Long apply(Long input) {
                    return TimeUnit.SECONDS.toMillis(input);
                }
            }).or(new Supplier<Long>() {
                @Override
                public Long get() {
                    // A negative start offset means playback should skip ahead by that much
                    final long startMillis = recordedOffsets.getStartMillis();
                    // A recorded start of -5000 ms gives a seek of 5000 ms, while a start of 3000
                    // ms gives 0.
                    return startMillis < 0 ? -startMillis : 0L;
                }
            });
            // An absent "comskip" value yields a None state through createDefault.
            final CommercialSkipState commercialSkipState = APIParser.deserializeOptional(context, jsonObject.get("comskip"), CommercialSkipState.class)
                    .or(new Supplier<CommercialSkipState>() {
                        @Override
                        public CommercialSkipState get() {
                            return CommercialSkipState.createDefault();
                        }
                    });
            final SettingsInfo.AudioFormat audioFormat = APIParser.deserializeV1(context, jsonObject.get("audio"), SettingsInfo.AudioFormat.class);
            // A plain false default is enough here, since building it has no cost and needs no
            // supplier.
            final boolean isCloudDVR = APIParser.deserializeOptional(context, jsonObject.get("cloud"), Boolean.class).or(false);
            return new VideoInfo(durationSeconds, dimensions, airingOffsets, recordedOffsets, commercialSkipState,
                    seekMillis, audioFormat, isCloudDVR);
        }
    }
}
