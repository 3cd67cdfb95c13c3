/*
 * Locator that answers at once with fixed values: the location and address given at construction,
 * the device default time zone, and true for both capability checks. The arguments of every
 * request are ignored.
 */
package com.raltania.tablo.viewmodel.editlocation;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Single;

import java.util.TimeZone;

/**
 * Locator implementation that returns a fixed location and address
 */
public final class TestLocation implements Locator {

    private final ResolvedAddress mReverseGeocodeAddress;
    private final Location mLocation;

    public TestLocation(@NonNull Location location, @NonNull ResolvedAddress reversedGeocodedAddress) {
        // Rejects a null address or one without a postal code with IllegalArgumentException. The
        // location is stored without any check.
        if (reversedGeocodedAddress == null || reversedGeocodedAddress.getPostalCode() == null) {
            throw new IllegalArgumentException("reverseGeocodeAddress must be non-null and have a postal code set");
        }
        mLocation = location;
        mReverseGeocodeAddress = reversedGeocodedAddress;
    }

    @NonNull
    @Override
    public Single<Location> locate(@NonNull Context context) {
        // Emits the stored location immediately, with no timeout or provider failure possible.
        return Single.just(mLocation);
    }

    @NonNull
    @Override
    public Single<ResolvedAddress> reverseGeocodeFromPostal(@NonNull Context context, @NonNull String postalCode) {
        // Returns the same address whatever postal code is asked for, even one that differs from
        // the address's own.
        return Single.just(mReverseGeocodeAddress);
    }

    @NonNull
    @Override
    public Single<ResolvedAddress> reverseGeocodeFromLocation(@NonNull Context context, @NonNull Location location) {
        return Single.just(mReverseGeocodeAddress);
    }

    @NonNull
    @Override
    public Single<TimeZone> getTimeZone(@NonNull String postalCode, @NonNull String countryCode) {
        // Always the device default zone, whatever postal code and country are passed.
        return Single.just(TimeZone.getDefault());
    }

    @Override
    public boolean hasEnabledProvider(@NonNull Context context) {
        return true;
    }

    @Override
    public boolean hasLocationPermission(@NonNull Context context) {
        return true;
    }
}
