/*
 * Implements Locator so that locating and both geocoding requests fail with the throwable given at
 * construction. The time-zone lookup still succeeds with the device default zone, and both
 * capability checks report false.
 */
package com.raltania.tablo.viewmodel.editlocation;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Single;

import java.util.TimeZone;

/**
 * Locator implementation that fails every location request with the given error
 */
public final class ErrorLocation implements Locator {

    /**
     * The same instance is emitted by every failing request and delivered to every subscriber.
     */
    private final Throwable mThrowable;

    public ErrorLocation(Throwable throwable) {
        mThrowable = throwable;
    }

    @NonNull
    @Override
    public Single<Location> locate(@NonNull Context context) {
        return Single.error(mThrowable);
    }

    @NonNull
    @Override
    public Single<ResolvedAddress> reverseGeocodeFromPostal(@NonNull Context context, @NonNull String postalCode) {
        return Single.error(mThrowable);
    }

    @NonNull
    @Override
    public Single<ResolvedAddress> reverseGeocodeFromLocation(@NonNull Context context, @NonNull Location location) {
        return Single.error(mThrowable);
    }

    @NonNull
    @Override
    public Single<TimeZone> getTimeZone(@NonNull String postalCode, @NonNull String countryCode) {
        // Ignores mThrowable and both arguments, so time-zone resolution never fails here.
        return Single.just(TimeZone.getDefault());
    }

    @Override
    public boolean hasEnabledProvider(@NonNull Context context) {
        // Reporting no provider and no permission lets callers skip the locate path entirely.
        return false;
    }

    @Override
    public boolean hasLocationPermission(@NonNull Context context) {
        return false;
    }
}
