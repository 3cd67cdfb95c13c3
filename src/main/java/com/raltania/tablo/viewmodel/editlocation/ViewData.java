/*
 * Screen states for editing the location, all sharing a canUseCurrentLocation flag. Because the
 * constructor is private, only the nested Location and SetupRequired can extend it. Location adds
 * localizable name, postal code and time-zone text and two setup flags. Equality requires the same
 * concrete class, so a Location never equals a SetupRequired with the same flag.
 */
package com.raltania.tablo.viewmodel.editlocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.viewmodel.localization.Localizable;

public abstract class ViewData {

    private final boolean mCanUseCurrentLocation;

    /**
     * Private, so no class outside this file can add another state.
     */
    private ViewData(boolean canUseCurrentLocation) {
        this.mCanUseCurrentLocation = canUseCurrentLocation;
    }

    public boolean canUseCurrentLocation() {
        return mCanUseCurrentLocation;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps the two subclasses unequal to each
        // other even when their flags match.
        if (o == null || getClass() != o.getClass()) return false;

        ViewData viewData = (ViewData) o;

        return mCanUseCurrentLocation == viewData.mCanUseCurrentLocation;
    }

    @Override
    public int hashCode() {
        // 1 when current location can be used, otherwise 0. Subclasses build on this value.
        return (mCanUseCurrentLocation ? 1 : 0);
    }

    /**
     * State for an existing location. It carries display text and whether a channel scan is
     * required and initial setup is complete.
     */
    public static final class Location extends ViewData {

        private final Localizable mLocationName;
        private final Localizable mPostalCode;
        private final Localizable mTimeZone;
        private final boolean mChannelScanRequired;
        private final boolean mInitialSetupComplete;

        public Location(@NonNull Localizable locationName, @NonNull Localizable postalCode, @NonNull Localizable timeZone, boolean channelScanRequired, boolean initialSetupComplete, boolean canUseCurrentLocation) {
            super(canUseCurrentLocation);
            this.mLocationName = locationName;
            this.mPostalCode = postalCode;
            this.mTimeZone = timeZone;
            this.mChannelScanRequired = channelScanRequired;
            this.mInitialSetupComplete = initialSetupComplete;
        }

        @NonNull
        public Localizable getLocationName() {
            return mLocationName;
        }

        @NonNull
        public Localizable getPostalCode() {
            return mPostalCode;
        }

        @NonNull
        public Localizable getTimeZone() {
            return mTimeZone;
        }

        public boolean isChannelScanRequired() {
            return mChannelScanRequired;
        }

        public boolean isInitialSetupComplete() {
            return mInitialSetupComplete;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The base check also compares canUseCurrentLocation, so two Locations differing only
            // in that flag are unequal.
            if (!super.equals(o)) return false;

            ViewData.Location location = (ViewData.Location) o;

            if (mChannelScanRequired != location.mChannelScanRequired) return false;
            if (mInitialSetupComplete != location.mInitialSetupComplete) return false;
            if (!mLocationName.equals(location.mLocationName)) return false;
            if (!mPostalCode.equals(location.mPostalCode)) return false;
            return mTimeZone.equals(location.mTimeZone);
        }

        @Override
        public int hashCode() {
            // Folds each field in with multiplier 31, matching the fields equals compares. With
            // the flag true the start is 1, and the next step is 31 * 1 + the name's hash.
            int result = super.hashCode();
            result = 31 * result + mLocationName.hashCode();
            result = 31 * result + mPostalCode.hashCode();
            result = 31 * result + mTimeZone.hashCode();
            result = 31 * result + (mChannelScanRequired ? 1 : 0);
            result = 31 * result + (mInitialSetupComplete ? 1 : 0);
            return result;
        }
    }

    /**
     * State with no location data. Without its own equals it relies on the base class, so two
     * SetupRequired objects are equal exactly when their flags match.
     */
    public static final class SetupRequired extends ViewData {

        public SetupRequired(boolean canUseCurrentLocation) {
            super(canUseCurrentLocation);
        }
    }
}
