/*
 * Holds one storage drive's state as parsed from a JSON object: connection, format and busy
 * states, name, kind, and sizes. The nested Deserializer is the only code that calls the private
 * constructor. It converts each mebibyte field to decimal megabytes and bounds usage and free
 * space by the capacity. It also defaults a missing limit to the capacity and derives free space
 * from capacity minus usage when "free_mib" is absent. Instances are immutable, and equals and
 * hashCode cover every field.
 */
package com.raltania.tablo.model.objects.server;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;
import java.util.Locale;

import javax.annotation.Nullable;

public class Drive {
    // ----------------------------------------------------------------------------------------------
    //
    // region Public Enumerations
    //
    //
    // ----------------------------------------------------------------------------------------------

    public enum FormatState {
        NONE,
        PENDING,
        AUTHORIZED,
        DECLINED,
        REFORMAT,
        ERROR
    }

    public enum BusyState {
        NONE,
        READY,
        FORMATTING,
        MAINTENANCE
    }

    public enum Kind {
        INTERNAL,
        EXTERNAL,
        CLOUD
    }

    // endregion Public Enumerations


    // ----------------------------------------------------------------------------------------------
    //
    // region Members
    //
    //
    // ----------------------------------------------------------------------------------------------

    private final boolean mConnected;
    private final FormatState mFormatState;
    private final BusyState mBusyState;
    private final String mName;
    private final Optional<JsonObject> mError;
    private final Optional<Kind> mKind;
    /**
     * The four sizes are decimal megabytes (10^6 bytes), converted from the mebibyte values in the
     * JSON.
     */
    private final int mCapacityMB;
    private final int mLimitMB;
    private final int mUsageMB;
    private final int mFreeMB;

    // endregion Members


    // ----------------------------------------------------------------------------------------------
    //
    // region Constructors
    //
    //
    // ----------------------------------------------------------------------------------------------

    private Drive(final boolean connected,
                  final FormatState formatState,
                  final BusyState busyState,
                  final String name,
                  final Optional<JsonObject> error,
                  final int capacityMB,
                  final int limitMB,
                  final int usageMB,
                  final int freeMB,
                  final Optional<Kind> kind) {
        // This constructor is private, so every Drive comes from the Deserializer. That means the
        // name is never null, since it falls back to "".
        mConnected = connected;
        mFormatState = formatState;
        mBusyState = busyState;
        mName = name;
        mError = error;
        mCapacityMB = capacityMB;
        mLimitMB = limitMB;
        mUsageMB = usageMB;
        mFreeMB = freeMB;
        mKind = kind;
    }

    // endregion Constructors


    // ----------------------------------------------------------------------------------------------
    //
    // region Accessors
    //
    //
    // ----------------------------------------------------------------------------------------------

    public BusyState getBusyState() {
        return mBusyState;
    }

    public String getName() {
        return mName;
    }

    public FormatState getFormatState() {
        return mFormatState;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public int getCapacityMB() {
        return mCapacityMB;
    }

    public int getLimitMB() {
        return mLimitMB;
    }

    public int getUsageMB() {
        return mUsageMB;
    }

    public int getFreeMB() {
        return mFreeMB;
    }

    /**
     * This is the capacity not accounted for by free space or usage. For example, a capacity of
     * 1049, usage of 300 and free space of 700 give 49.
     */
    public int getOtherMB() {
        return mCapacityMB - (mFreeMB + mUsageMB);
    }

    public Optional<Kind> getKind() {
        return mKind;
    }

    // endregion Accessors


    // ----------------------------------------------------------------------------------------------
    //
    // region Object
    //
    //
    // ----------------------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object o) {
        // Uses exact class equality and compares all ten fields, and hashCode below mixes the same
        // ten, so equal drives always hash alike.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Drive drive = (Drive)o;

        if (mConnected != drive.mConnected) {
            return false;
        }
        if (mCapacityMB != drive.mCapacityMB) {
            return false;
        }
        if (mLimitMB != drive.mLimitMB) {
            return false;
        }
        if (mUsageMB != drive.mUsageMB) {
            return false;
        }
        if (mFreeMB != drive.mFreeMB) {
            return false;
        }
        if (mFormatState != drive.mFormatState) {
            return false;
        }
        if (mBusyState != drive.mBusyState) {
            return false;
        }
        if (!mName.equals(drive.mName)) {
            return false;
        }
        if (!mError.equals(drive.mError)) {
            return false;
        }
        return mKind.equals(drive.mKind);
    }

    @Override
    public int hashCode() {
        // Starts from the boolean as 0 or 1 and folds in each field with the usual multiply-by-31
        // step.
        int result = (mConnected ? 1 : 0);
        result = (31 * result) + mFormatState.hashCode();
        result = (31 * result) + mBusyState.hashCode();
        result = (31 * result) + mName.hashCode();
        result = (31 * result) + mError.hashCode();
        result = (31 * result) + mKind.hashCode();
        result = (31 * result) + mCapacityMB;
        result = (31 * result) + mLimitMB;
        result = (31 * result) + mUsageMB;
        result = (31 * result) + mFreeMB;
        return result;
    }

    @Override
    public String toString() {
        return "Drive{" +
               "mConnected=" + mConnected +
               ", mFormatState=" + mFormatState +
               ", mBusyState=" + mBusyState +
               ", mName='" + mName + '\'' +
               ", mError=" + mError +
               ", mKind=" + mKind +
               ", mCapacityMB=" + mCapacityMB +
               ", mLimitMB=" + mLimitMB +
               ", mUsageMB=" + mUsageMB +
               ", mFreeMB=" + mFreeMB +
               '}';
    }

    // endregion Object


    // ----------------------------------------------------------------------------------------------
    //
    // region JSON Serialization
    //
    //
    // ----------------------------------------------------------------------------------------------

    public static final class Deserializer implements JsonDeserializer<Drive> {
        public static final Deserializer INSTANCE = new Deserializer();


        // ------------------------------------------------------------------------------------------
        //
        // region Private Static Helpers
        //
        //
        // ------------------------------------------------------------------------------------------

        private static int mebibytesToMegabytes(final int mebibytes) {
            // Multiplies by 2^20 bytes per MiB, divides by 10^6 bytes per MB, and rounds. For
            // example, 1000 MiB is 1,048,576,000 bytes, which rounds to 1049 MB.
            return (int)Math.round((mebibytes * Math.pow(2, 20)) / Math.pow(10, 6));
        }

        // endregion Private Static Helpers


        // ------------------------------------------------------------------------------------------
        //
        // region Implementations
        //
        //
        // ------------------------------------------------------------------------------------------

        @Override
        public Drive deserialize(final JsonElement json,
                                 final Type typeOfT,
                                 final JsonDeserializationContext context) throws JsonParseException {
            // Holders
            final JsonObject asObject = json.getAsJsonObject();

            JsonElement element;

            final boolean connected;
            FormatState formatState;
            BusyState busyState;
            final String name;
            final Optional<JsonObject> error;
            final int capacityMB;
            final int limitMB;
            final int usageMB;
            int freeMB;
            final Optional<Kind> kind;

            // Parse drive object.
            formatState = FormatState.NONE;
            busyState = BusyState.NONE;
            error = Optional.absent();

            // The connected, format_state, busy_state, name, size_mib and usage_mib keys are read
            // without a has() check, so each must be present; a JSON null value takes the default.
            element = asObject.get("connected");
            connected = !element.isJsonNull() ? element.getAsBoolean() : false;

            element = asObject.get("format_state");
            if (!element.isJsonNull()) {
                // The string is upper-cased with the root locale to match a constant name, so
                // "pending" becomes PENDING. A value with no matching constant makes valueOf throw
                // IllegalArgumentException.
                formatState = FormatState.valueOf(element.getAsString().toUpperCase(Locale.ROOT));
            }

            element = asObject.get("busy_state");
            busyState = !element.isJsonNull() ?
                        BusyState.valueOf(element.getAsString().toUpperCase(Locale.ROOT)) :
                        busyState;

            element = asObject.get("name");
            name = !element.isJsonNull() ? element.getAsString() : "";

            element = asObject.get("size_mib");
            // Capacity is floored at 0, so later bounds that use it as the upper limit have a
            // non-negative ceiling.
            capacityMB = !element.isJsonNull() ?
                         Math.max(0, mebibytesToMegabytes(element.getAsInt())) :
                         0;

            element = asObject.get("usage_mib");
            // The converted usage is passed through MathUtil.valueWithBounds with 0 and the
            // capacity as the bounds.
            usageMB = !element.isJsonNull() ?
                      MathUtil.valueWithBounds(0, capacityMB, mebibytesToMegabytes(element.getAsInt())) :
                      0;

            // Unlike the earlier keys, limit_mib may be absent. When it is missing or null, the
            // limit equals the capacity.
            element = asObject.has("limit_mib") ? asObject.get("limit_mib") : null;
            limitMB = element != null && !element.isJsonNull() ?
                      mebibytesToMegabytes(element.getAsInt()) :
                      capacityMB;

            // This is the fallback free space. For example, a capacity of 1049 and usage of 300
            // give 749, and the value never goes below 0.
            freeMB = Math.max(0, capacityMB - usageMB);

            element = asObject.has("free_mib") ? asObject.get("free_mib") : null;
            // A present, non-null free_mib replaces the derived value, after conversion and the
            // same capacity bounds used for usage.
            freeMB = element != null && !element.isJsonNull() ?
                     MathUtil.valueWithBounds(0, capacityMB, mebibytesToMegabytes(element.getAsInt())) :
                     freeMB;

            // Parse drive kind
            kind = APIParser.deserializeOptional(context, asObject.get("kind"), String.class)
                            .transform(new Function<String, Kind>() {
                                @Nullable
                                @Override
                                public Kind apply(final String input) {
                                    // The kind string is upper-cased with the root locale to match
                                    // CLOUD, INTERNAL or EXTERNAL. Any other value makes valueOf
                                    // throw IllegalArgumentException from inside transform.
                                    return Kind.valueOf(input.toUpperCase(Locale.ROOT));
                                }
                            });

            return new Drive(connected,
                             formatState,
                             busyState,
                             name,
                             error,
                             capacityMB,
                             limitMB,
                             usageMB,
                             freeMB,
                             kind);
        }

        // endregion Implementations
    }

    // endregion JSON Serialization
}
