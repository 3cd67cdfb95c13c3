/*
 * Models a warning attached to a recorded airing as a closed family of nested subclasses, each of
 * which reports one fixed WarningCode and carries a description string. The nested Deserializer
 * reads the "code" string and maps it through WarningCode.fromJson. It then picks the matching
 * subclass and fills it with the "description" value, which is the only place these private
 * constructors are called. Callers test getCode() and then use cast() to reach subtype data such
 * as the segment count held by UploadSegmentFailed. Codes that fromJson cannot match, and the
 * UNKNOWN code itself, both become an Unknown warning with an empty description.
 */
package com.raltania.tablo.model.objects.recorded.warnings;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Represents a warning that was present when a recording was made (or is
 * present when trying to play a recording).
 *
 * This is a sum type.
 */
@SuppressWarnings("unchecked")
public abstract class RecordedAiringWarning {
    /**
     * Each constant holds the exact string that appears in the JSON "code" field, and UNKNOWN
     * holds the empty string.
     */
    public static enum WarningCode {
        NETWORK("network"),
        UPLOAD_SEGMENT_FAILED("upload_segment_failed"),
        NETWORK_ERROR("network_error"),
        NETWORK_SLOW("network_slow"),
        STOPPED("stopped"),
        HARD_DRIVE_NOT_CONNECTED("no_hard_drive"),
        HARD_DRIVE_FULL("full_hard_drive"),
        TUNER_UNAVAILABLE("no_tuner_available"),
        TUNER_OFFLINE("tuner_offline"),
        SIGNAL_TOO_WEAK("weak_signal"),
        INTERNAL_ERROR("internal_error"),
        DISK_ERROR("disk_error"),
        UNKNOWN("");

        private String mJson;

        private WarningCode(String json) {
            mJson = json;
        }

        public String getJson() {
            return mJson;
        }

        /**
         * Scans the constants in declaration order and returns the first whose string is equal to
         * the input. For example, "weak_signal" gives SIGNAL_TOO_WEAK and "" gives UNKNOWN. An
         * unmatched string such as "tuner_busy", or a null input (equals never matches null),
         * throws UnknownWarningException.
         */
        public static WarningCode fromJson(String json) {
            for (final WarningCode code : WarningCode.values()) {
                if (code.getJson().equals(json)) {
                    return code;
                }
            }
            throw new UnknownWarningException("No airing warning found with code: '" + json + "'");
        }
    }

    /**
     * The Deserializer is the only caller of the constructors, and it never passes null, so this
     * holds the JSON text or "" when the key is missing or null.
     */
    private String mDescription;

    /**
     * A private constructor means only the classes nested here can extend this type, which keeps
     * the set of subtypes fixed to the ones the switch below builds.
     */
    private RecordedAiringWarning(String description) {
        mDescription = description;
    }

    // Abstract members
    public abstract WarningCode getCode();

    public String getDescription() {
        return mDescription;
    }

    /**
     * Cast this object to a subtype of {@link RecordedAiringWarning}. Usually
     * this would be done after a {@link #getCode()} returns a particular
     * {@link RecordedAiringWarning} subtype. For example:
     * <code>
     *     if (warning.getCode() == WarningCode.NETWORK) {
     *         Network warningAsNetwork = warning.cast();
     *         warningAsNetwork.doStuff();
     *     }
     * </code>
     */
    public <T extends RecordedAiringWarning> T cast() {
        // The cast is unchecked because T is erased, so a wrong T does not fail here; the
        // ClassCastException surfaces at the caller's assignment instead.
        return (T) this;
    }

    public static final class Network extends RecordedAiringWarning {
        private Network(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.NETWORK;
        }
    }

    public static final class UploadSegmentFailed extends RecordedAiringWarning {
        /**
         * Only this subtype carries extra data, and the Deserializer always creates it from the
         * JSON "details" object.
         */
        private final Details mDetails;

        private UploadSegmentFailed(Details details, String description) {
            super(description);
            mDetails = details;
        }

        public Details getDetails() {
            return mDetails;
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.UPLOAD_SEGMENT_FAILED;
        }

        /**
         * Wraps the "count" integer read from the JSON "details" object, which is {"details":
         * {"count": 3}} giving a count of 3.
         */
        public static final class Details {
            private int mCount;

            private Details(int count) {
                mCount = count;
            }

            public int getCount() {
                return mCount;
            }
        }
    }

    public static final class NetworkError extends RecordedAiringWarning {
        private NetworkError(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.NETWORK_ERROR;
        }
    }

    public static final class NetworkSlow extends RecordedAiringWarning {
        private NetworkSlow(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.NETWORK_SLOW;
        }
    }

    public static final class Stopped extends RecordedAiringWarning {
        private Stopped(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.STOPPED;
        }
    }

    public static final class HardDriveNotConnected extends RecordedAiringWarning {
        private HardDriveNotConnected(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.HARD_DRIVE_NOT_CONNECTED;
        }
    }

    public static final class HardDriveFull extends RecordedAiringWarning {
        private HardDriveFull(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.HARD_DRIVE_FULL;
        }
    }

    public static final class TunerUnavailable extends RecordedAiringWarning {
        private TunerUnavailable(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.TUNER_UNAVAILABLE;
        }
    }

    public static final class TunerOffline extends RecordedAiringWarning {
        private TunerOffline(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.TUNER_OFFLINE;
        }
    }

    public static final class WeakSignal extends RecordedAiringWarning {
        private WeakSignal(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.SIGNAL_TOO_WEAK;
        }
    }

    public static final class InternalError extends RecordedAiringWarning {
        private InternalError(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.INTERNAL_ERROR;
        }
    }

    public static final class DiskError extends RecordedAiringWarning {
        private DiskError(String description) {
            super(description);
        }
        @Override
        public WarningCode getCode() {
            return WarningCode.DISK_ERROR;
        }
    }

    public static final class Unknown extends RecordedAiringWarning {
        private Unknown(String description) {
            super(description);
        }

        @Override
        public WarningCode getCode() {
            return WarningCode.UNKNOWN;
        }
    }

    /**
     * Unchecked so that fromJson can throw it without a throws clause; the Deserializer catches it
     * and turns it into an Unknown warning.
     */
    public static final class UnknownWarningException extends RuntimeException {
        public UnknownWarningException(String reason) {
            super(reason);
        }
    }

    /* Serialization/deserialization */
    public static final class Deserializer implements JsonDeserializer<RecordedAiringWarning> {
        /**
         * The deserializer keeps no state, so one shared instance can be registered with any Gson
         * builder.
         */
        public static final RecordedAiringWarning.Deserializer INSTANCE = new RecordedAiringWarning.Deserializer();

        @Override
        public RecordedAiringWarning deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonObject throws IllegalStateException if the warning element is not a JSON
            // object.
            JsonObject asObject = json.getAsJsonObject();
            // A missing "code" key gives null from get(), and the chained call
            // then throws NullPointerException instead of falling back to Unknown.
            String rawCode = asObject.get("code").getAsString();
            JsonElement descriptionElement = asObject.get("description");
            // Checking isJsonNull first keeps a JSON null from reaching getAsString, so both a
            // missing key and an explicit null take the fallback below.
            String description = (descriptionElement == null || descriptionElement.isJsonNull())
                    ? null : descriptionElement.getAsString();
            // A missing or null description falls back to the empty string.
            if (description == null) {
                description = "";
            }
            try {
                // fromJson is inside the try so that an unrecognised code becomes an Unknown
                // warning rather than failing the whole parse.
                WarningCode code = WarningCode.fromJson(rawCode);
                switch (code) {
                    case NETWORK:
                        return new Network(description);
                    case UPLOAD_SEGMENT_FAILED:
                        // This requires a "details" object containing an integer "count". Only
                        // UnknownWarningException is caught, so a missing details object or count
                        // throws out of deserialize.
                        int count = asObject.get("details").getAsJsonObject().get("count").getAsInt();
                        UploadSegmentFailed.Details details = new UploadSegmentFailed.Details(count);
                        return new UploadSegmentFailed(details, description);
                    case NETWORK_ERROR:
                        return new NetworkError(description);
                    case NETWORK_SLOW:
                        return new NetworkSlow(description);
                    case STOPPED:
                        return new Stopped(description);
                    case HARD_DRIVE_NOT_CONNECTED:
                        return new HardDriveNotConnected(description);
                    case HARD_DRIVE_FULL:
                        return new HardDriveFull(description);
                    case TUNER_UNAVAILABLE:
                        return new TunerUnavailable(description);
                    case TUNER_OFFLINE:
                        return new TunerOffline(description);
                    case SIGNAL_TOO_WEAK:
                        return new WeakSignal(description);
                    case INTERNAL_ERROR:
                        return new InternalError(description);
                    case DISK_ERROR:
                        return new DiskError(description);
                    // Every other constant has its own case, so only UNKNOWN (the empty code
                    // string) reaches this branch, and its description is replaced with "".
                    default:
                        return new Unknown("");
                }
            } catch (UnknownWarningException e) {
                // Reached for codes with no matching constant, for example "tuner_busy". The
                // result reports WarningCode.UNKNOWN and has an empty description.
                return new Unknown("");
            }
        }
    }
}
