/*
 * Holds the location values offered for editing: an optional postal code, an optional city, an
 * optional formatted time zone and a State. It is built either from a server LocationInfo, where
 * the location's name fills both postal code and city and the time-zone id is formatted with its
 * current offset, or directly from values. getLocation prefers the city and falls back to the
 * postal code, then to an empty string. Equality and hash cover all four fields.
 */
package com.raltania.tablo.viewmodel.editlocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import java.util.Date;
import java.util.TimeZone;

public class EditLocationViewData {

    private final Optional<String> mPostalCode;
    private final Optional<String> mCity;
    private final Optional<String> mTimeZone;
    private final State mState;

    public EditLocationViewData(@NonNull final LocationInfo locationInfo) {
        // When the server sent no location, transform yields absent, so postal code and city are
        // both absent.
        final Optional<LocationInfo.Location> location = locationInfo.getLocation();
        mPostalCode = location.transform(new Function<LocationInfo.Location, String>() {
            @Nullable
            @Override
            public String apply(@Nullable final LocationInfo.Location input) {
                return input.getName();
            }
        });
        mCity = location.transform(new Function<LocationInfo.Location, String>() {
            @Nullable
            @Override
            public String apply(@Nullable final LocationInfo.Location input) {
                return input.getName();
            }
        });

        // The zone id goes through java.util.TimeZone.getTimeZone, which returns GMT for an id it
        // cannot read. An absent timezone leaves mTimeZone absent.
        mTimeZone = locationInfo.getTimezone().transform(new Function<LocationInfo.TimeZone, String>() {
            @Nullable
            @Override
            public String apply(@Nullable final LocationInfo.TimeZone input) {
                return formatTimeZone(java.util.TimeZone.getTimeZone(input.getName()));
            }
        });

        // Server states map one to one onto NONE, INCOMPLETE or COMPLETE, so this constructor
        // never yields USER.
        mState = locationInfoStateToViewDataState(locationInfo.getState());
    }

    public EditLocationViewData(@NonNull final Optional<String> postalCode, @NonNull final Optional<String> city, @NonNull final Optional<String> timezone, @NonNull final State state) {
        mPostalCode = postalCode;
        mCity = city;
        mTimeZone = timezone;
        mState = state;
    }

    /**
     * Guava's Optional.of throws NullPointerException on null, so every argument here must be
     * present.
     */
    public EditLocationViewData(@NonNull final String postalCode, @NonNull final String city, @NonNull final String timezone, @NonNull final State state) {
        mPostalCode = Optional.of(postalCode);
        mCity = Optional.of(city);
        mTimeZone = Optional.of(timezone);
        mState = state;
    }

    public EditLocationViewData(@NonNull final String postalCode, @NonNull final String city, @NonNull final java.util.TimeZone timezone, @NonNull final State state) {
        // The zone is turned into text once, at construction, using its offset at that moment.
        this(postalCode, city, formatTimeZone(timezone), state);
    }

    @NonNull
    public Optional<String> getCity() {
        return mCity;
    }

    @NonNull
    public Optional<String> getPostalCode() {
        return mPostalCode;
    }

    @NonNull
    public String getLocation() {
        // With city absent and postal code "12345" this returns "12345". With both absent it
        // returns "".
        return mCity.isPresent() ? mCity.get() : mPostalCode.or("");
    }

    @NonNull
    public Optional<String> getTimeZone() {
        return mTimeZone;
    }

    @NonNull
    public State getState() {
        return mState;
    }

    public boolean hasLocation() {
        // True for USER, INCOMPLETE and COMPLETE alike, so a partly filled location still counts.
        return mState != State.NONE;
    }

    @NonNull
    @Override
    public String toString() {
        return "EditLocationViewData{" +
                "mCity=" + mCity +
                ", mPostalCode=" + mPostalCode +
                ", mTimeZone=" + mTimeZone +
                ", mState=" + mState +
                '}';
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final EditLocationViewData that = (EditLocationViewData)o;
        return mPostalCode.equals(that.mPostalCode) &&
                mCity.equals(that.mCity) &&
                mTimeZone.equals(that.mTimeZone) &&
                mState == that.mState;
    }

    @Override
    public int hashCode() {
        // Combines the same four values that equals compares, so equal objects give equal hashes.
        return HashUtil.combine(mPostalCode.hashCode(),
                mCity.hashCode(),
                mTimeZone.hashCode(),
                mState.hashCode());
    }

    @NonNull
    private static State locationInfoStateToViewDataState(@NonNull final LocationInfo.State locationInfoState) {
        switch (locationInfoState) {
            case NONE:
                return State.NONE;
            case INCOMPLETE:
                return State.INCOMPLETE;
            case COMPLETE:
                return State.COMPLETE;
            default:
                // Reached only if LocationInfo.State gains a value with no mapping here.
                throw new IllegalArgumentException("Unrecognized state");
        }
    }

    @NonNull
    private static String formatTimeZone(@NonNull java.util.TimeZone timeZone) {
        // The offset is taken at the current instant, so it shows the daylight-saving shift in
        // effect now. The same zone formatted at another time of year can give different text and
        // break equality. The result is the display name followed by the offset in parentheses.
        String dstString = DisplayFormatter.formattedTimeZoneOffset(timeZone.getOffset(new Date().getTime()));
        return timeZone.getDisplayName() + " (" + dstString + ")";
    }

    public enum State {
        NONE,
        //Represents state values for data that has been manually typed in by the user
        USER,
        //State values from server
        INCOMPLETE,
        COMPLETE
    }
}
