package com.raltania.tablo.model.objects.server;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;

/**
 * Represents the different possible states that a tuner can be in, including various
 * usage cases that can admit additional information.
 *
 * The states are:
 *  - {@link Busy}: tuner is in use, without a known channel
 *  - {@link Idle}: tuner IS available
 *  - {@link Recording}: tuner is in use by the broadcast channel {@code @} (optional) recording path
 *
 */
public abstract class TunerState {

    // Hidden initializer
    private TunerState() {}

    /**
     * Checks if the tuner is in use, i.e. {@link Recording} or {@link Busy}.
     *
     * Basically the complement of {@link Idle}.
     *
     * @return {@code true} if the tuner is in a non-available state
     */
    public boolean isInUse() {
        // Idle is the only subclass left out, so this is true exactly when the tuner is not Idle.
        return this instanceof Recording || this instanceof Busy;
    }

    /**
     * Returns {@code true} if the tuner is actively recording.
     *
     * @return if the tuner is actively recording
     */
    public boolean isRecording() {
        return this instanceof Recording;
    }

    /**
     * Helper method that unsafely casts this object to the provided type.
     *
     * @param <T> the return type
     * @return the cast class, unsafely
     * @throws ClassCastException if the type is inappropriate
     */
    @SuppressWarnings("unchecked")
    public <T extends TunerState> T cast() {
        // The cast is not checked here; a wrong T fails with ClassCastException only at the
        // caller's assignment.
        return (T) this;
    }

    /**
     * The {@link Idle} state represents the tuner being in an available state,
     * sitting idle with no user action.
     *
     * Contains no additional information.
     */
    public static final class Idle extends TunerState {

        @Override
        public int hashCode() {
            // All Idle instances are equal, so the hash is class-based to stay consistent with
            // equals.
            return Idle.class.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Idle;
        }

        @Override
        public String toString() {
            return "State(Idle)";
        }
    }

    /**
     * The {@link Busy} state represents the tuner being in use, managed by the
     * server, without a channel being reported.
     *
     * Contains no additional information.
     */
    public static final class Busy extends TunerState {

        @Override
        public int hashCode() {
            // All Busy instances are equal, so the hash is class-based to stay consistent with
            // equals.
            return Busy.class.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Busy;
        }

        @Override
        public String toString() {
            return "State(Busy)";
        }
    }

    /**
     * The {@link Recording} state represents the tuner being actively tuned to
     * a broadcast {@link #getChannelPath()}.
     *
     * The recording path may be absent.
     */
    public static final class Recording extends TunerState {

        /**
         * Create the recording state from the two fields: the channel path and the recording path.
         *
         * @param channelPath the channel path, a broadcast source
         * @param recordingPath the recording path
         */
        public Recording(ObjectPath channelPath, Optional<ObjectPath> recordingPath) {
            // The recording path must be an Optional, not null; hashCode, equals and toString all
            // call methods on it.
            mChannelPath = channelPath;
            mRecordingPath = recordingPath;
        }

        /**
         * Creates a recording state from a channel path and a nullable recording path.
         *
         * @param channelPath the channel path
         * @param recordingPath an optional recording path, may be {@code null}
         */
        public Recording(ObjectPath channelPath, ObjectPath recordingPath) {
            mChannelPath = channelPath;
            // Turns a null recording path into absent, so the field is never null when this
            // constructor is used.
            mRecordingPath = Optional.fromNullable(recordingPath);
        }

        /**
         * Creates a recording state entirely from the channel path.
         *
         * @param channelPath the channel path
         */
        public Recording(ObjectPath channelPath) {
            // The cast picks the nullable-path constructor instead of the Optional one.
            this(channelPath, (ObjectPath) null);
        }

        /**
         * Gets the channel path, which is the source the tuner is tuned to.
         *
         * @return the path to the actively streaming channel
         */
        public ObjectPath getChannelPath() {
            return mChannelPath;
        }

        /**
         * Gets the optional path to the recording that is being streamed from the tuner.
         *
         * @return the recording path, present if the server sets it
         */
        public Optional<ObjectPath> getRecordingPath() {
            return mRecordingPath;
        }

        @Override
        public int hashCode() {
            // The channel path must be non-null, or hashing and equals throw a
            // NullPointerException.
            return HashUtil.combine(mChannelPath.hashCode(), mRecordingPath.hashCode());
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Recording) {
                final Recording recording = (Recording) other;
                return mChannelPath.equals(recording.mChannelPath)
                        && mRecordingPath.equals(recording.mRecordingPath);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            String recordingInfo = "";
            if (mRecordingPath.isPresent()) {
                recordingInfo = ", for Recording: " + mRecordingPath.get();
            }
            return "State(Tuned Channel: " + mChannelPath + recordingInfo + ")";
        }

        private final ObjectPath mChannelPath;

        private final Optional<ObjectPath> mRecordingPath;
    }

    /**
     * The deserializer used to parse {@link TunerState} objects from their json server
     * representation.
     *
     * The input json key-values must either be {@code {"in_use": false}} or
     * {@code "in_use": true} with optional channel and recording paths:
     * <pre><code>{
     *      "in_use": true,
     *      "channel": "channel string value",
     *      "recording": "recording string value"
     * }</code></pre>
     */
    public static final class Deserializer implements JsonDeserializer<TunerState> {

        /**
         * The shared deserializer instance.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public TunerState deserialize(JsonElement json,
                                      Type typeOfT,
                                      JsonDeserializationContext context)
                throws JsonParseException {
            // Get object
            final JsonObject object = json.getAsJsonObject();
            // Check usage
            final boolean inUse = object.get("in_use").getAsBoolean();
            // If not in usage, return idle
            if (!inUse) {
                // Any other keys in the object are ignored when the tuner is not in use.
                return new TunerState.Idle();
            }

            // Try parsing channel and recording paths
            final Optional<ObjectPath> channel = APIParser.deserializeOptional(context, object.get("channel"), ObjectPath.class);
            // Parsed even when no channel exists, but it is discarded in that case because Busy
            // carries no paths.
            final Optional<ObjectPath> recording = APIParser.deserializeOptional(context, object.get("recording"), ObjectPath.class);
            // Check if channel is present to determine the difference between a recording and a busy state
            if (channel.isPresent()) {
                // A channel counts as Recording even without a recording path, so isRecording
                // means "tuned to a channel".
                return new TunerState.Recording(channel.get(), recording);
            } else {
                return new TunerState.Busy();
            }
        }
    }
}
