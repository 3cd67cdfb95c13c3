package com.raltania.tablo.model.objects.server;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * It represents the state machine from the Server's V1 update API and can be parsed
 * from the following json object:
 *
 * <pre><code>{
 *      "state": "...",
 *      "details": { ... },
 *      "error": { ... }
 *      ...
 * }</code></pre>
 *
 */
@Deprecated
public class ServerUpdateInfoOld implements ResourceType {

    /**
     * The constructor does not check that details are present only for AVAILABLE or the error only
     * for ERROR; the deserializer is what keeps that pairing.
     */
    private final State mState;
    private final Optional<Details> mDetails;
    private final Optional<Error> mError;

    /**
     * Directly constructs the class with the provided values.
     *
     * @param state the update state, see {@link State}
     * @param details if the state is {@link State#AVAILABLE}, this is the update details
     * @param error if the state is {@link State#ERROR}, this is the update error
     */
    public ServerUpdateInfoOld(State state,
                               Optional<Details> details,
                               Optional<Error> error) {
        // Values are stored as given, so callers must pass Optional.absent() rather than null for
        // the unused fields.
        mState = state;
        mDetails = details;
        mError = error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourcePath getPath() {
        return ResourcePath.SERVER_UPDATE_INFO;
    }

    /**
     * Gets the update info's state, see {@link ServerUpdateInfoOld.State}.
     *
     * @return the value representing the state of the update workflow
     */
    public State getState() {
        return mState;
    }

    /**
     * Gets the update info's details, if they exist, see {@link ServerUpdateInfoOld.Details}.
     *
     * @return optional - absent if the state isn't {@link State#AVAILABLE}
     */
    public Optional<Details> getDetails() {
        return mDetails;
    }

    /**
     * Gets the update info's error, if it exists, see {@link ServerUpdateInfoOld.Error}.
     *
     * @return optional - absent if the state isn't {@link State#ERROR}
     */
    public Optional<Error> getError() {
        return mError;
    }

    /**
     * The various possible states of the Server's update state machine.
     */
    @SuppressWarnings("unused")
    public enum State {

        /**
         * Each constant matches a lowercase "state" string in the deserializer; adding one here
         * also needs a case there, or parsing it throws.
         */
        NONE,
        AVAILABLE,
        DOWNLOADING,
        INSTALLING,
        REBOOTING,
        ERROR
    }

    /**
     * The details of an update operation, i.e. the new {@link ServerVersion} and
     *  - possibly - the release notes.
     */
    public static class Details {

        private final ServerVersion mVersion;
        private final String mReleaseNotes;

        /**
         * Creates the Details object with the given attributes.
         *
         * @param version the new {@link ServerVersion}
         * @param releaseNotes the update's release notes as html
         */
        public Details(ServerVersion version, String releaseNotes) {
            mVersion = version;
            mReleaseNotes = releaseNotes;
        }

        /**
         * Gets the Details' {@link ServerVersion}.
         *
         * @return the version being installed by the update operation
         */
        public ServerVersion getVersion() {
            return mVersion;
        }

        /**
         * Gets the release notes, in html, of the update.
         *
         * @return release notes, may be empty
         */
        public String getReleaseNotes() {
            return mReleaseNotes;
        }
    }

    /**
     * Represents errors that can occur during the update process.
     *
     * Simple parse from the string representation: {@code Error.valueOf("ERROR_CODE")}.
     */
    @SuppressWarnings("unused")
    public enum Error {
        /**
         * The deserializer builds these with valueOf on the upper-cased "code", so a constant's
         * name must be the server code in capitals, e.g. "download_failed" becomes
         * DOWNLOAD_FAILED.
         */
        DOWNLOAD_FAILED,
        UPDATE_ABORTED
    }

    /**
     * The deserializer used to parse the ServerUpdateInfo from the server V1 json
     * representation.
     */
    public static final class Deserializer implements JsonDeserializer<ServerUpdateInfoOld> {

        /**
         * Holds no state, so one shared instance can be registered with every Gson builder.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ServerUpdateInfoOld deserialize(JsonElement json,
                                               Type typeOfT,
                                               JsonDeserializationContext context)
                throws IllegalStateException {
            // Get object
            final JsonObject object = json.getAsJsonObject();
            // Get state string
            final String stateString = object.get("state").getAsString();
            // Find state
            switch (stateString) {
                // State strings are matched exactly and case-sensitively, so "None" falls through
                // to the default and throws.
                case "none": {
                    return new ServerUpdateInfoOld(State.NONE, Optional.absent(), Optional.absent());
                }
                // Only this state reads "details"; a missing "details", "version" or
                // "release_notes" key fails with a NullPointerException from get(), not a parse
                // error.
                case "available": {
                    // Get details from object
                    final JsonObject detailsObject = object.get("details").getAsJsonObject();
                    // Fetch version string
                    final String versionString = detailsObject.get("version").getAsString();
                    // Throws JsonParseException when the version string is not three dot-separated
                    // numbers.
                    final ServerVersion version = ServerVersion.parse(versionString);
                    // Fetch release notes
                    final String releaseNotes = detailsObject.get("release_notes").getAsString();
                    // Return available state
                    return new ServerUpdateInfoOld(State.AVAILABLE, Optional.of(new Details(version, releaseNotes)),
                            Optional.absent());
                }
                case "downloading": {
                    return new ServerUpdateInfoOld(State.DOWNLOADING, Optional.absent(), Optional.absent());
                }
                case "installing": {
                    return new ServerUpdateInfoOld(State.INSTALLING, Optional.absent(), Optional.absent());
                }
                case "rebooting": {
                    return new ServerUpdateInfoOld(State.REBOOTING, Optional.absent(), Optional.absent());
                }
                // Only this state reads the "error" object; the other states ignore it even if
                // present.
                case "error": {
                    // Get error object, get code, and return error state
                    final JsonObject errorObject = object.get("error").getAsJsonObject();
                    // Upper-casing maps the server's code onto the enum names; an unknown code
                    // makes valueOf throw IllegalArgumentException.
                    final String errorName = errorObject.get("code").getAsString().toUpperCase(Locale.ROOT);
                    final Error error = Error.valueOf(errorName);
                    // Return state
                    return new ServerUpdateInfoOld(State.ERROR, Optional.absent(), Optional.of(error));
                }
                // Any unlisted state, including one a newer server adds, aborts the whole parse
                // rather than falling back to NONE.
                default: {
                    throw new IllegalStateException("Unexpected Server Update Info state: " + stateString);
                }
            }
        }
    }
}
