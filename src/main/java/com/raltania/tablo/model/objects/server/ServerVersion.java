package com.raltania.tablo.model.objects.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a semantic Version in the following standard {@code Major.Minor.Patch}, such as
 * {@code 2.5.222} (which will parse into {@code major = 2}, {@code minor = 5} and
 * {@code patch = 222}).
 *
 * The main usages of this class is:
 *  - parsing a version from the standard string representation;
 *  - comparing versions;
 *  - checking if a version is beta or not (an odd patch version marks that)
 */
public class ServerVersion implements Parcelable {

    /**
     * The unescaped dot matches any character, so "2x5y222" also parses; matches() still requires
     * the whole string to fit.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+).(\\d+).(\\d+)");

    /**
     * Creates an infinitely past version, i.e. {@code 0.0.0}
     *
     * This simply uses the full zero representation - which is generally the least-prioritized
     * version.
     *
     * @return a version representing {@code 0.0.0}
     */
    public static ServerVersion createPastVersion() {
        // Sorts at or below any parsed version, because parsed segments are never negative.
        return new ServerVersion(0, 0, 0);
    }

    /**
     * Creates a maximum (nearly future) version, i.e. {@code 2147483647.2147483647.2147483647}
     *
     * This has each segment set to its respective maximum mark.
     *
     * @return a version representing the most distant future
     */
    public static ServerVersion createFutureVersion() {
        // Sorts at or above any version, since no int segment can exceed Integer.MAX_VALUE.
        return new ServerVersion(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private final int mMajor;
    private final int mMinor;
    private final int mPatch;

    /**
     * Directly constructs a version using the given version segments.
     *
     * @param major the major version number
     * @param minor the minor version number
     * @param patch the patch/build version, odd for betas
     */
    @SuppressWarnings("WeakerAccess")
    public ServerVersion(int major, int minor, int patch) {
        // Segments are not validated, so directly built versions may hold negative numbers that
        // parse() could never produce.
        mMajor = major;
        mMinor = minor;
        mPatch = patch;
    }

    /**
     * Parses the given standard string representation of a version into its appropriate
     * {@link ServerVersion} form.
     *
     * The version string must be of the following form:
     * {@code #.#.#}, where each {@code #} represents an integer value order as follows:
     *  - the first {@code #} represents the major version
     *  - the second {@code #} represents the minor version
     *  - the final {@code #} represents the patch version
     *
     * @param version the version string to decode
     * @return a version object representing the given string
     * @throws JsonParseException if the version string isn't parsable
     */
    @SuppressWarnings({"StringOperationCanBeSimplified", "JavadocReference"})
    public static ServerVersion parse(String version) {
        // Create pattern matcher and match
        final Matcher matcher = VERSION_PATTERN.matcher(version);
        // The pattern always has three groups, so only a failed match can trigger this check.
        if (!matcher.matches() || matcher.groupCount() < 3) {
            throw new JsonParseException("Failed to parse version: '" + version + "'");
        }

        // Parse major
        final int major = Integer.parseInt(matcher.group(1));
        // Parse minor
        final int minor = Integer.parseInt(matcher.group(2));
        // Parse patch
        final int patch = Integer.parseInt(matcher.group(3));

        // Return server version
        return new ServerVersion(major, minor, patch);
    }

    /**
     * Returns the major version.
     *
     * This is the first number in the string representation.
     *
     * @return the major version
     */
    public int getMajor() {
        return mMajor;
    }

    /**
     * Returns the minor version.
     *
     * This is the second number in the string representation.
     *
     * @return the minor version
     */
    public int getMinor() {
        return mMinor;
    }

    /**
     * Returns the patch version.
     *
     * This is the third number in the string representation.
     *
     * @return the patch version
     */
    public int getPatch() {
        return mPatch;
    }

    /**
     * Checks to see if the current {@link ServerVersion} object represents a beta version.
     *
     * This is derived from a truthy representation of {@code (this.getPatch() % 2)}.
     *
     * @return {@code true} if this version represents a beta update
     */
    public boolean isBetaVersion() {
        // Uses != 0 rather than == 1 so that a negative odd patch also counts as beta, since -3 %
        // 2 is -1.
        return mPatch % 2 != 0;
    }

    @Override
    public boolean equals(Object other) {
        // Verify that types are the same
        if (!(other instanceof ServerVersion)) {
            // For any non-ServerVersion this falls back to identity, which always returns false
            // because this is a ServerVersion.
            return super.equals(other);
        } else {
            // Cast type
            final ServerVersion version = (ServerVersion) other;
            // Check components
            return version.getMajor() == getMajor()
                    && version.getMinor() == getMinor()
                    && version.getPatch() == getPatch();
        }
    }

    @Override
    public int hashCode() {
        // Hashing the "major.minor.patch" text keeps equal versions equal in hash, because equal
        // segments give the same string.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor + "." + mPatch;
    }

    /**
     * Checks to see if this version is greater than or equal to the provided parameter.
     *
     * Disregards beta markers.
     *
     * @param other the other version object to compare to
     * @return {@code true} if {@code this} is greater than or equal to the other version number
     */
    public boolean isGreaterOrEqual(ServerVersion other) {
        // Check major
        if (mMajor != other.mMajor) {
            // Segments are compared in order major, minor, patch, with the first difference
            // deciding, so 3.0.0 is greater than 2.9.999.
            return mMajor > other.mMajor;
        }
        // Check minor
        if (mMinor != other.mMinor) {
            return mMinor > other.mMinor;
        }
        // Check patch
        return mPatch >= other.mPatch;
    }

    /**
     * Checks to see if this version is less than the provided parameter.
     *
     * Disregards beta markers.
     *
     * @param other the other version object to compare to
     * @return {@code true} if {@code this} is less than the other version number
     */
    public boolean isLessThan(ServerVersion other) {
        // Check major
        if (mMajor != other.mMajor) {
            return mMajor < other.mMajor;
        }
        // Check minor
        if (mMinor != other.mMinor) {
            return mMinor < other.mMinor;
        }
        // Check patch
        return mPatch < other.mPatch;
    }

    //
    // Parcelable Implementation
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor's reads: major, minor, then patch.
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeInt(mPatch);
    }

    /**
     * Private constructor used by internal Parcel Creator.
     * See {@link ServerVersion#CREATOR}.
     *
     * @param in the source parcel
     */
    private ServerVersion(Parcel in) {
        // Reads in the same order writeToParcel wrote; swapping them silently scrambles the
        // segments.
        mMajor = in.readInt();
        mMinor = in.readInt();
        mPatch = in.readInt();
    }

    /**
     * The parcel creator.
     *
     * This simply allows {@link ServerVersion} objects to be used in Parcels and Bundles.
     */
    public static final Creator<ServerVersion> CREATOR = new Creator<ServerVersion>() {
        @Override
        public ServerVersion createFromParcel(Parcel in) {
            return new ServerVersion(in);
        }
        @Override
        public ServerVersion[] newArray(int size) {
            return new ServerVersion[size];
        }
    };

    //
    // Serialization
    //

    /**
     * The serializer that's used in order to convert a {@link ServerVersion} into its
     * json string view.
     */
    public static final class Serializer implements JsonSerializer<ServerVersion> {

        public static final Serializer INSTANCE = new Serializer();

        @Override
        public JsonElement serialize(ServerVersion src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the same "major.minor.patch" form that parse() accepts, so serialising and
            // then deserialising gives an equal version.
            return context.serialize(src.getMajor() + "." + src.getMinor() + "." + src.getPatch());
        }
    }

    /**
     * The deserializer that's used in order to convert a json string into its appropriate
     * {@link ServerVersion} form.
     *
     * For an example json element see {@link #parse(String)}.
     */
    public static final class Deserializer implements JsonDeserializer<ServerVersion> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ServerVersion deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Delegate to inner parse
            return ServerVersion.parse(json.getAsString());
        }
    }
}
