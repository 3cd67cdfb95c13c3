package com.raltania.tablo.viewmodel.editlocation;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Single;

import java.util.TimeZone;

/**
 * Responsible for resolving postalCode to location using reverse geocoding and locating
 * a users location.
 */
public interface Locator {

    /**
     * Determines if the Location services context has a Location Permissions granted.
     * @param context Application context to check location services against.
     * @return True if the Context has permission, and false otherwise.
     */
    boolean hasLocationPermission(@NonNull Context context);

    /**
     * Determines if there is at least one enabled location provider for location fixes.
     *
     * @param context Application context to check locations services provider availability against.
     * @return True if there is at least one provider enabled.
     */
    boolean hasEnabledProvider(@NonNull Context context);

    /**
     * Locate returns a current location fix if possible for the given context.
     * If permission for location is missing the Single may fail with a {@link SecurityException};
     * controllers must request the permission before continuing.
     *
     * @param context Context in which the Locator will observe any location changes.
     * @return Single Representing this request for location information.
     */
    @NonNull
    Single<Location> locate(@NonNull Context context);

    /**
     * Reverse geocode a postal code to a named address.  This method makes a
     * request to the {@link android.location.Geocoder} API in order to obtain
     * a {@link ResolvedAddress}. If there is an issue with the Geocoding API then
     * the observer will be called with {@link io.reactivex.rxjava3.core.SingleObserver#onError(Throwable)}.
     *
     * @param context    Context asking to resolve the postal code.
     * @param postalCode PostalCode or ZipCode to resolve to an address
     * @return an {@link ResolvedAddress}
     */
    @NonNull
    Single<ResolvedAddress> reverseGeocodeFromPostal(@NonNull Context context, @NonNull String postalCode);

    /**
     * Reverse Geocodes a Location designated by {@param location} to obtain a named address
     * if possible.  This method makes a request to {@link android.location.Geocoder}.
     *
     * @param context  Context requesting address decoding
     * @param location Location representing the lat/long coordinate
     * @return Resolved Address if found for the location
     */
    @NonNull
    Single<ResolvedAddress> reverseGeocodeFromLocation(@NonNull Context context, @NonNull Location location);

    /**
     * Resolves a Timezone from a Postal Code in the given country according to
     * Tablo Association Server {@see ASClient#requestTimeZoneForPostalCode}
     *
     * @param postalCode  PostalCode
     * @param countryCode CountryCode associated with the postal code
     * @return A timezone if one can be found
     */
    @NonNull
    Single<TimeZone> getTimeZone(@NonNull String postalCode, @NonNull String countryCode);
}
