/*
 * Models the recording-schedule status of one guide airing: a State, a qualifier and a skip
 * reason, plus optional offsets. Instances can only be built by the nested Gson deserializer,
 * because the constructor is private, and they never change afterwards. The is* predicates and
 * isRequested read only the state, while toString, equals and hashCode combine the other fields as
 * well.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;

public class GuideAiringScheduleInfo {
    
    /**
     * Each constant maps to the lowercase string in its SerializedName, which Gson matches when it
     * reads the enum from JSON.
     */
    public static enum State {
        @SerializedName("none") NONE,
        @SerializedName("scheduled") SCHEDULED,
        @SerializedName("unscheduled") UNSCHEDULED,
        @SerializedName("conflict") CONFLICT,
        @SerializedName("skipped") SKIPPED,
    }
    
    public static enum StateQualifier {
        @SerializedName("none") NONE,
        @SerializedName("user") USER,
        @SerializedName("show") SHOW,
    }
    
    public static enum SkipReason {
        @SerializedName("none") NONE,
        @SerializedName("not_new") NOT_NEW,
        @SerializedName("duplicate") DUPLICATE,
        @SerializedName("channel") CHANNEL,
    }

    private final State mState;
    private final StateQualifier mStateQualifier;
    private final SkipReason mSkipReason;
    /**
     * Kept as an Optional rather than a nullable reference; equals and hashCode call methods on it
     * directly, so it must never be null itself.
     */
    private final Optional<ScheduleOffsets> mScheduleOffsets;

    private GuideAiringScheduleInfo(final State state, final StateQualifier stateQualifier, final SkipReason skipReason, final Optional<ScheduleOffsets> scheduleOffsets) {
        mState = state;
        mStateQualifier = stateQualifier;
        mSkipReason = skipReason;
        mScheduleOffsets = scheduleOffsets;
    }

    public State getState() {
        return mState;
    }

    public StateQualifier getQualifier() {
        return mStateQualifier;
    }

    public SkipReason getSkipReason() {
        return mSkipReason;
    }

    public Optional<ScheduleOffsets> getScheduleOffsets() {
        return mScheduleOffsets;
    }

    public boolean isScheduled() {
        return (mState == State.SCHEDULED);
    }

    public boolean isUnscheduled() {
        return (mState == State.UNSCHEDULED);
    }

    public boolean isConflict() {
        return (mState == State.CONFLICT);
    }

    public boolean isSkipped() {
        return (mState == State.SKIPPED);
    }

    /**
     * A conflicting airing counts as requested here, so isRequested differs from isScheduled
     * exactly on CONFLICT.
     */
    public boolean isRequested() {
        switch (getState()) {
            case SCHEDULED:
            case CONFLICT:
                return true;
            case NONE:
            case UNSCHEDULED:
            case SKIPPED:
                return false;
        }
        // Only a State constant without a case above reaches this throw; a null state fails
        // earlier, with a NullPointerException from the switch.
        throw new IllegalArgumentException("Unknown state: " + getState());
    }
    
    @Override
    public String toString() {
        // NONE prints no qualifier, and SKIPPED also prints the skip reason. For example, state
        // SKIPPED with qualifier USER and reason NOT_NEW gives "Skipped(USER, NOT_NEW)".
        switch (mState) {
            case SCHEDULED:
                return "Scheduled(" + mStateQualifier + ")";
            case CONFLICT:
                return "Conflict(" + mStateQualifier + ")";
            case NONE:
                return "None";
            case UNSCHEDULED:
                return "Unscheduled(" + mStateQualifier + ")";
            case SKIPPED:
                return "Skipped(" + mStateQualifier + ", " + mSkipReason + ")";
        }
        throw new IllegalArgumentException("Unexpected state: " + mState);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuideAiringScheduleInfo that = (GuideAiringScheduleInfo)o;

        if (mState != that.mState) return false;
        if (mStateQualifier != that.mStateQualifier) return false;
        if (mSkipReason != that.mSkipReason) return false;
        //noinspection SimplifiableIfStatement
        if (!mScheduleOffsets.equals(that.mScheduleOffsets)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination over the same four fields that equals
        // compares, so equal objects hash equally; every field must be non-null or this throws.
        int result = mState.hashCode();
        result = 31 * result + mStateQualifier.hashCode();
        result = 31 * result + mSkipReason.hashCode();
        result = 31 * result + mScheduleOffsets.hashCode();
        return result;
    }

    public static final class Deserializer implements JsonDeserializer<GuideAiringScheduleInfo> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override 
        public GuideAiringScheduleInfo deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            // state and skip_reason are read with no fallback, so whatever deserializeV1 returns
            // or throws for them passes straight through.
            final State state = APIParser.deserializeV1(context, jsonObject.get("state"), State.class);
            final SkipReason skipReason = APIParser.deserializeV1(context, jsonObject.get("skip_reason"), SkipReason.class);
            // The qualifier starts as NONE and keeps that value only if deserializing "qualifier"
            // throws a NullPointerException; any other exception still propagates.
            StateQualifier qualifier = StateQualifier.NONE;
            try {
                qualifier = APIParser.deserializeV1(context, jsonObject.get("qualifier"), StateQualifier.class);
            } catch (final NullPointerException ignored) {}
            // offsets is read with deserializeOptional instead of deserializeV1, which yields the
            // Optional that the field and getter expect.
            final Optional<ScheduleOffsets> scheduleOffsets = APIParser.deserializeOptional(context, jsonObject.get("offsets"), ScheduleOffsets.class);
            
            return new GuideAiringScheduleInfo(state, qualifier, skipReason, scheduleOffsets);
        }
    }
}
