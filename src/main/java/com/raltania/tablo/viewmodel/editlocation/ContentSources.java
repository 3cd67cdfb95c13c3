/*
 * Turns a location source into a stream of edit-location view states. For the committed source it
 * follows the server's LocationInfo stream and maps its loading, error and value cases to Loading,
 * Error or Ready states. For a chosen but uncommitted location it builds a Ready state from the
 * chosen address and time zone. Both paths read the setup-complete flag, and each Ready state
 * records platform support for location lookup at the moment it is built.
 */
package com.raltania.tablo.viewmodel.editlocation;

import com.google.common.base.Function;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.rx.transformers.log;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;

import io.reactivex.rxjava3.core.Observable;

import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * Support class that subscribes to and provides content for the view model.
 */
final class ContentSources {
    private ContentSources() {
        // Non-instantiable.
    }

    /**
     * Create content source for either committed or active location.
     */
    public static Observable<EditLocationVM.State> subscribeStateForLocationSource(
        EditLocationVM.APIProvider api,
        EditLocationVM.LocationSource locationSource
    ) {
        Timber.d("subscribeStateForLocationSource() source = " + locationSource);
        // The source's subtype picks the stream, and each stream is wrapped with the log
        // transformer under its own tag. Any other LocationSource subtype throws at call time;
        // inside the view model's switchMap that surfaces as an error on the state stream.
        if (locationSource instanceof EditLocationVM.LocationSource.CommittedLocation) {
            return subscribeStateForCommittedLocation(api)
                .compose(new log<>("subscribeStateForCommittedLocation"));
        } else if (locationSource instanceof EditLocationVM.LocationSource.ActiveLocation) {
            return subscribeStateForActiveLocation(api, ((EditLocationVM.LocationSource.ActiveLocation) locationSource))
                .compose(new log<>("subscribeStateForActiveLocation"));
        } else {
            throw new IllegalArgumentException("Unknown LocationSource: " + locationSource);
        }
    }

    private static Observable<EditLocationVM.State> subscribeStateForCommittedLocation(EditLocationVM.APIProvider api) {
        // switchMap replaces the inner stream built for an older LocationInfo whenever a new one
        // arrives, so a pending setup-flag read for the older value is dropped.
        // distinctUntilChanged relies on State equality: Ready and Error compare by content, while
        // Loading keeps identity equality, so each new Loading instance still passes.
        return api.subscribeLocationInfo()
            .compose(new toLoaded<>(UserExceptions::fromException))
            .switchMap(locationInfo -> {
                if (locationInfo.isLoading()) {
                    return createLoadingState();
                } else if (locationInfo.isError()) {
                    return createErrorState(locationInfo.getError());
                } else {
                    return createStateForLocationInfo(api, locationInfo.getValue());
                }
            })
            .distinctUntilChanged();
    }

    private static Observable<EditLocationVM.State> subscribeStateForActiveLocation(
        EditLocationVM.APIProvider api,
        EditLocationVM.LocationSource.ActiveLocation locationSource
    ) {
        // Each emission of the setup-complete flag rebuilds the Ready state for the same chosen
        // address and time zone, so the shown flag follows the server while the choice is pending.
        return api.subscribeInitialSetupComplete()
            .switchMap(initialSetupComplete -> createStateForResolvedAddress(
                locationSource.getResolvedAddress(),
                locationSource.getTimeZone(),
                initialSetupComplete
            ));
    }

    private static Observable<EditLocationVM.State> createLoadingState() {
        return Observable.just(new EditLocationVM.State.Loading());
    }

    private static Observable<EditLocationVM.State> createErrorState(UserException error) {
        return Observable.just(new EditLocationVM.State.Error(error));
    }

    private static Observable<EditLocationVM.State> createStateForLocationInfo(
        EditLocationVM.APIProvider api,
        LocationInfo locationInfo
    ) {
        // With no committed location the view asks for setup at once, without waiting for the
        // setup-complete flag.
        if (!locationInfo.getLocation().isPresent()) {
            return Observable.just(new EditLocationVM.State.Ready(new ViewData.SetupRequired(canUseCurrentLocation())));
        }

        Localizable locationName = formatLocationName(locationInfo);
        Localizable postalCode = formatPostalCode(locationInfo);
        Localizable timeZone = formatTimeZone(locationInfo);
        boolean isLocationIncomplete = (locationInfo.getState() != LocationInfo.State.COMPLETE);

        // Only the first setup-complete value is read; a later change of the flag shows only when
        // a new LocationInfo arrives and switchMap rebuilds this stream.
        return api.subscribeInitialSetupComplete()
            .take(1)
            .map(initialSetupComplete -> new EditLocationVM.State.Ready(
                new ViewData.Location(
                    locationName,
                    postalCode,
                    timeZone,
                    isLocationIncomplete,
                    initialSetupComplete,
                    canUseCurrentLocation()
                )
            ));
    }

    private static Observable<EditLocationVM.State> createStateForResolvedAddress(
        ResolvedAddress resolvedAddress,
        TimeZone timeZone,
        boolean initialSetupComplete
    ) {
        Localizable locationName = formatLocationName(resolvedAddress);
        Localizable postalCode = new LocalizedString(resolvedAddress.getPostalCode());
        Localizable timeZoneString = formatTimeZone(timeZone);
        // An uncommitted choice is always flagged incomplete, because the fourth argument, the
        // isLocationIncomplete slot used above, is fixed to true.
        return Observable.just(new EditLocationVM.State.Ready(
            new ViewData.Location(
                locationName,
                postalCode,
                timeZoneString,
                true,
                initialSetupComplete,
                canUseCurrentLocation()
            )
        ));
    }

    /**
     * Prefers locality with the administrative area, then postal code with the area, and uses the
     * postal code alone when the area is empty. For example, locality "Springfield", area "IL" and
     * postal code "62701" give "Springfield, IL"; an empty locality gives "62701, IL"; an empty
     * area gives "62701" whatever the locality.
     */
    private static Localizable formatLocationName(ResolvedAddress address) {
        String administrativeArea = address.getAdminArea();
        String locality = address.getLocality();
        String postalCode = address.getPostalCode();
        if (!administrativeArea.isEmpty()) {
            if (!locality.isEmpty()) {
                return new LocalizedString(locality + ", " + administrativeArea);
            } else {
                return new LocalizedString(postalCode + ", " + administrativeArea);
            }
        } else {
            return new LocalizedString(postalCode);
        }
    }

    /**
     * Falls back to the no-location text when getLocation() is absent, although
     * createStateForLocationInfo returns before calling here in that case.
     */
    private static Localizable formatLocationName(LocationInfo locationInfo) {
        return locationInfo.getLocation()
            .transform(new Function<LocationInfo.Location, Localizable>() {
                @Nullable
                @Override
                public Localizable apply(LocationInfo.Location location) {
                    return new LocalizedString(location.getName());
                }
            })
            .or(new LocalizedString(R.string.edit_location_no_location_committed));
    }

    private static Localizable formatPostalCode(LocationInfo locationInfo) {
        return locationInfo.getLocation()
            .transform(new Function<LocationInfo.Location, Localizable>() {
                @Nullable
                @Override
                public Localizable apply(LocationInfo.Location location) {
                    return new LocalizedString(location.getPostalCode());
                }
            })
            .or(new LocalizedString(R.string.common_unknown));
    }

    /**
     * A missing time zone shows the common unknown text. TimeZone.getTimeZone yields GMT for an ID
     * it does not recognize, so an unknown server zone name still formats as GMT.
     */
    private static Localizable formatTimeZone(LocationInfo locationInfo) {
        return locationInfo.getTimezone()
            .transform(new Function<LocationInfo.TimeZone, Localizable>() {
                @Nullable
                @Override
                public Localizable apply(LocationInfo.TimeZone timeZone) {
                    return formatTimeZone(TimeZone.getTimeZone(timeZone.getName()));
                }
            })
            .or(new LocalizedString(R.string.common_unknown));
    }

    /**
     * The offset is taken at the current instant, so it includes daylight saving. For example, a
     * zone five hours behind UTC gives -18000000 ms, or -14400000 ms while daylight saving
     * applies. getDisplayName() gives the long standard-time name in the default locale even when
     * the offset is the daylight one.
     */
    private static Localizable formatTimeZone(TimeZone timeZone) {
        int millisecondsOffset = timeZone.getOffset(new Date().getTime());
        String timeZoneString = timeZone.getDisplayName() + " (" + DisplayFormatter.formattedTimeZoneOffset(millisecondsOffset) + ")";
        return new LocalizedString(timeZoneString);
    }

    /**
     * Read again each time a state is built rather than cached.
     */
    private static boolean canUseCurrentLocation() {
        return Platform.currentPlatform().supportsFeature(PlatformFeature.LOCATION_LOOKUP);
    }
}
