/*
 * Implements Locator over Android's LocationManager and Geocoder plus the association server.
 * locate registers a one-shot listener on the main looper and turns the first fix, or a provider
 * failure, into the Single's result. Both geocoding methods run Geocoder on the io scheduler and
 * return the first address that passes LocationUtil's country checks. All three wait at most 21
 * seconds and rewrite RxJava's TimeoutException as LocationServicesError.Timeout. getTimeZone maps
 * the server's time-zone id to a java TimeZone.
 */
package com.raltania.tablo.viewmodel.editlocation;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.raltania.common.utils.LocationUtil;
import com.raltania.common.utils.PermissionUtil;
import com.raltania.tablo.model.association.ASClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * SystemLocator uses the default Android Location APIs for obtaining Geocoded Addresses
 * and location fixes.  {@link #locate(Context)} fails with a {@link SecurityException} if the Application
 * context has not been granted Location Permissions.
 */
public final class SystemLocator implements Locator {

    /**
     * 21000 ms, that is 21 seconds, applied separately to each locate and geocoding request
     * through timeout.
     */
    private static final long LOCATION_REQUEST_TIMEOUT = 21000;
    /**
     * Upper bound on candidate addresses asked of Geocoder. The first candidate that passes the
     * filters wins, even if later ones would too.
     */
    private static final int MAX_ADDRESS_RESULTS = 10;

    /**
     * Coarse-accuracy criteria that requestSingleUpdate uses to choose which provider answers.
     */
    private final Criteria mCriteria;

    public SystemLocator() {
        mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
    }

    @Override
    public boolean hasLocationPermission(@NonNull Context context) {
        // Checks the fine-location permission only.
        return PermissionUtil.hasFineLocationPermission(context);
    }

    @Override
    public boolean hasEnabledProvider(@NonNull Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // True if either the network or the GPS provider is enabled. Other providers are not
        // consulted.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @NonNull
    @Override
    public Single<Location> locate(@NonNull final Context context) {

        // The body runs on each subscription, and because of subscribeOn(mainThread) it runs on
        // the main thread.
        return Single.<Location>create(emitter -> {
                try {
                    final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    // Failing before registering means no listener is registered when no provider
                    // could answer.
                    if (!hasEnabledProvider(context)) {
                        emitter.onError(new LocationServicesError.ProviderNotEnabled("There are no enabled location providers."));
                        return;
                    }

                    final LocationListener locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // The fix can arrive after the timeout has fired or the subscriber has
                            // disposed. In that case it is dropped.
                            if (emitter.isDisposed()) {
                                return;
                            }

                            emitter.onSuccess(location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            if (emitter.isDisposed()) {
                                return;
                            }

                            // Any status other than AVAILABLE, for example
                            // TEMPORARILY_UNAVAILABLE, ends the request with ProviderNotEnabled.
                            if (status != LocationProvider.AVAILABLE) {
                                emitter.onError(new LocationServicesError.ProviderNotEnabled("Provider is not available: " + provider));
                            }
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                            // no-op
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            if (emitter.isDisposed()) {
                                return;
                            }

                            // A provider switched off while waiting fails the request at once
                            // instead of letting it run into the timeout.
                            emitter.onError(new LocationServicesError.ProviderNotEnabled("Provider has been disabled: " + provider));
                        }
                    };

                    // Callbacks are delivered on the main looper, matching the subscription
                    // thread. Without location permission this throws SecurityException, which is
                    // caught below and emitted as the error.
                    locationManager.requestSingleUpdate(mCriteria, locationListener, Looper.getMainLooper());

                } catch (final SecurityException e) {

                    // A disposed emitter no longer has a subscriber, so the exception is dropped.
                    if (emitter.isDisposed()) {
                        return;
                    }

                    emitter.onError(e);
                }
            })
            .subscribeOn(AndroidSchedulers.mainThread())
            .timeout(LOCATION_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
            .onErrorResumeNext(throwable -> {
                // timeout signals TimeoutException. It is replaced with
                // LocationServicesError.Timeout so callers see one error type, and every other
                // error passes through unchanged.
                if (throwable instanceof TimeoutException) {
                    return Single.error(new LocationServicesError.Timeout());
                }
                return Single.error(throwable);
            });
    }

    @NonNull
    @Override
    public Single<ResolvedAddress> reverseGeocodeFromPostal(@NonNull final Context context, @NonNull final String postalCode) {
        // defer postpones the blocking Geocoder work until subscription, which subscribeOn(io)
        // moves off the caller's thread.
        return Single.defer(() -> {
            Geocoder geocoder = new Geocoder(context);
            try {
                // Blocking lookup that throws IOException when the geocoding service cannot be
                // reached. That case is emitted below as the error.
                List<Address> addresses = geocoder.getFromLocationName(postalCode, MAX_ADDRESS_RESULTS);
                for (Address address : addresses) {
                    // An address is kept only if its country code is available and the postal code
                    // matches that country's format. A candidate failing either check is skipped,
                    // and the next one of up to 10 is tried.
                    if (LocationUtil.countryCodeIsAvailable(address.getCountryCode()) &&
                        LocationUtil.postalCodeMatchesCountryCode(postalCode, address.getCountryCode()))
                    {
                        return Single.just(new ResolvedAddress(address));
                    }
                }
                // Covers both an empty result list and a list in which no candidate passed the
                // checks.
                return Single.error(new LocationNotFoundError("No location found for postal code '" + postalCode + "'"));
            } catch (IOException e) {
                return Single.error(e);
            }
        })
        .timeout(LOCATION_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .onErrorResumeNext(throwable -> {
            // Same rewrite as in locate: only a timeout becomes LocationServicesError.Timeout.
            if (throwable instanceof TimeoutException) {
                return Single.error(new LocationServicesError.Timeout());
            }
            return Single.error(throwable);
        })
        .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<ResolvedAddress> reverseGeocodeFromLocation(@NonNull final Context context, @NonNull Location location) {
        // Same structure as reverseGeocodeFromPostal, but the lookup is by coordinates and no
        // postal code is available to match.
        return Single.defer(() -> {
            Geocoder geocoder = new Geocoder(context);
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, MAX_ADDRESS_RESULTS);
                for (Address address : addresses) {
                    ResolvedAddress resolvedAddress = new ResolvedAddress(address);
                    // Only the country code is checked here, so the first of up to 10 addresses
                    // with an available country is returned.
                    if (LocationUtil.countryCodeIsAvailable(resolvedAddress.getCountryCode())) {
                        return Single.just(resolvedAddress);
                    }
                }
                // The message embeds the Location's toString, so it carries the coordinates that
                // failed.
                return Single.error(new LocationNotFoundError("Could not resolve address for location: " + location));
            } catch (IOException e) {
                return Single.error(e);
            }
        })
        .timeout(LOCATION_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .onErrorResumeNext(throwable -> {
            // Only a timeout is rewritten. IOException and LocationNotFoundError reach the
            // subscriber unchanged.
            if (throwable instanceof TimeoutException) {
                return Single.error(new LocationServicesError.Timeout());
            }
            return Single.error(throwable);
        })
        .subscribeOn(Schedulers.io());
    }

    @Override
    @NonNull
    public Single<TimeZone> getTimeZone(@NonNull final String postalCode, @NonNull final String countryCode) {
        // Adds no timeout, scheduler or error rewrite, so those depend on the Single that ASClient
        // returns. An id TimeZone cannot read becomes GMT.
        return ASClient.requestTimeZoneForPostalCode(postalCode, countryCode)
            .map(timeZoneResponse -> TimeZone.getTimeZone(timeZoneResponse.getTimeZoneID()));
    }
}
