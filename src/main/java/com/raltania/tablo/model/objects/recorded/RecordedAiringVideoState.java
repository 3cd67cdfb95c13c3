/*
 * Holds a recording's parsed progress: its State, the VideoInfo, any warnings and an optional
 * failure error, all in final fields. The nested Deserializer maps the "state" string through
 * stateFromJson and hands the whole object to APIParser.deserializeV1 for VideoInfo. It then reads
 * "warnings" and "error" through deserializeOptional, and a list that comes back absent is
 * replaced by an empty one. equals and hashCode cover all four fields, so two states parsed from
 * identical JSON compare equal.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.recorded.warnings.RecordedAiringWarning;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The recording's progress, read from "video_details": {state: recording|uploading|finished|failed,
 * the VideoInfo fields, warnings?, error?}.
 */
public final class RecordedAiringVideoState {

    public enum State {
        RECORDING,
        UPLOADING,
        FINISHED,
        FAILED
    }

    private final State mState;
    private final VideoInfo mVideoInfo;
    private final List<RecordedAiringWarning> mWarnings;
    private final Optional<RecordingFailedError> mError;

    public RecordedAiringVideoState(State state, VideoInfo videoInfo, List<RecordedAiringWarning> warnings,
                                    Optional<RecordingFailedError> error) {
        mState = state;
        mVideoInfo = videoInfo;
        mWarnings = warnings;
        mError = error;
    }

    public State getState() {
        return mState;
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public List<RecordedAiringWarning> getWarnings() {
        return mWarnings;
    }

    public Optional<RecordingFailedError> getError() {
        return mError;
    }

    public boolean isRecording() {
        return mState == State.RECORDING;
    }

    public boolean isUploading() {
        return mState == State.UPLOADING;
    }

    public boolean isFinished() {
        return mState == State.FINISHED;
    }

    /**
     * A recording can be played while it is still being recorded or once it has finished;
     * UPLOADING and FAILED are not playable.
     */
    public boolean isPlayable() {
        return isRecording() || isFinished();
    }

    public boolean isFailed() {
        return mState == State.FAILED;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordedAiringVideoState)) return false;
        RecordedAiringVideoState other = (RecordedAiringVideoState) o;
        // State is compared with == because enum constants are singletons. The other fields use
        // their own equals, so for two states to be equal their warnings must also be in the same
        // order.
        return mState == other.mState && mVideoInfo.equals(other.mVideoInfo)
                && mWarnings.equals(other.mWarnings) && mError.equals(other.mError);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mState.hashCode(), mVideoInfo.hashCode(), mWarnings.hashCode(), mError.hashCode());
    }

    @Override
    public String toString() {
        return "RecordedAiringVideoState(" + mState + ", " + mVideoInfo + ", warnings=" + mWarnings + ", error=" + mError + ")";
    }

    /**
     * The deserializer has no instance fields, so the single shared INSTANCE can be registered
     * once and reused for every parse.
     */
    public static final class Deserializer implements JsonDeserializer<RecordedAiringVideoState> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedAiringVideoState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            // The "state" member must be present. An unrecognised value fails the whole parse
            // through stateFromJson instead of falling back to a default.
            final State state = stateFromJson(object.get("state").getAsString());
            // VideoInfo is read from the video_details object itself, not from a nested member, so
            // its fields sit beside state, warnings and error.
            final VideoInfo videoInfo = APIParser.deserializeV1(context, object, VideoInfo.class);
            final Optional<List<RecordedAiringWarning>> warnings = APIParser.deserializeOptional(context, object.get("warnings"),
                    new TypeToken<List<RecordedAiringWarning>>() { }.getType());
            final Optional<RecordingFailedError> error = APIParser.deserializeOptional(context, object.get("error"), RecordingFailedError.class);
            // Callers always get a non-null list: either the parsed warnings, or a fresh empty
            // ArrayList when deserializeOptional returns absent.
            return new RecordedAiringVideoState(state, videoInfo,
                    warnings.isPresent() ? warnings.get() : Lists.<RecordedAiringWarning>newArrayList(), error);
        }

        /**
         * Matching is exact and case-sensitive, because it uses a String switch. For example,
         * "finished" maps to FINISHED, but "Finished" reaches the default branch and throws.
         */
        private static State stateFromJson(String state) {
            switch (state) {
                case "recording":
                    return State.RECORDING;
                case "uploading":
                    return State.UPLOADING;
                case "finished":
                    return State.FINISHED;
                case "failed":
                    return State.FAILED;
                default:
                    throw new JsonParseException("Unknown recording state: " + state);
            }
        }
    }
}
