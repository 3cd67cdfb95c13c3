/*
 * Drives the edit-location screen. A BehaviorSubject holds the current location source, and each
 * new source switches the state stream to the matching ContentSources stream; errors from the
 * three actions are merged in as Error states. The current-location and postal-code actions
 * resolve an address and a time zone, then push an ActiveLocation into that subject. The commit
 * action sends the active choice to the server and resets the subject to CommittedLocation, which
 * re-subscribes to the server's location info. Each action's enabled flag is bound to the state
 * and to whether the other actions are running.
 */
package com.raltania.tablo.viewmodel.editlocation;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.common.utils.LocationUtil;
import com.raltania.rx.transformers.log;
import com.raltania.rx.transformers.mapErrorCompletable;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.action.VMAction2;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.TimeZone;

/**
 * View model that controls setting the location of a Tablo. Its state is one of Loading, Ready
 * or Error.
 *
 *  The shown location comes from a location source:
 *
 *      CommittedLocation - The location currently set on the Tablo.
 *      ActiveLocation - A location the user has chosen, either from the current location or from
 *          a postal code. Once the user commits it, the source returns to CommittedLocation.
 */
public final class EditLocationVM extends StatefulViewModel<EditLocationVM.State> {
    private final APIProvider mAPI;
    /**
     * Supplies the permission check, device location, geocoding and time-zone lookup for the two
     * resolve actions.
     */
    private final Locator mLocator;

    /**
     * Current location source. It starts as CommittedLocation and is written by the two resolve
     * actions, by a successful commit and by reload; both the state source and the commit action
     * read it.
     */
    private final BehaviorSubject<LocationSource> mLocationSourceProperty;

    private final VMAction1<Context, Void> mUseCurrentLocationAction;
    private final VMAction2<Context, String, Void> mUsePostalCodeAction;
    private final VMAction1<Context, Void> mCommitLocationAction;

    public EditLocationVM(Tablo tablo) {
        this(APIProvider.createFromTablo(tablo), new SystemLocator());
    }

    public EditLocationVM(Tablo tablo, Locator locator) {
        this(APIProvider.createFromTablo(tablo), locator);
    }

    /**
     * Any APIProvider and Locator can be passed in here; the other constructors build the
     * APIProvider with createFromTablo.
     */
    public EditLocationVM(APIProvider api, Locator locator) {
        mAPI = api;
        mLocator = locator;

        mLocationSourceProperty = BehaviorSubject.createDefault(new LocationSource.CommittedLocation());

        // Each action wraps a Completable factory bound to this instance, so all three read and
        // write this view model's subject.
        mUseCurrentLocationAction =
            VMAction1.createFromCompletable(this::executeUseLocationAction);
        mUsePostalCodeAction =
            VMAction2.createFromCompletable(this::executeUsePostalCodeAction);
        mCommitLocationAction =
            VMAction1.createFromCompletable(this::executeCommitLocationAction);
    }

    /**
     * Drops any uncommitted choice before reloadSource runs. CommittedLocation has identity
     * equality, so the new instance passes distinctUntilChanged and the committed stream is
     * subscribed afresh even if it was already the source.
     */
    @Override
    protected Completable onCreateReloadOperation(Completable reloadSource) {
        return Completable.fromRunnable(() -> mLocationSourceProperty.onNext(new LocationSource.CommittedLocation()))
            .andThen(reloadSource);
    }

    @Override
    protected Observable<Object> onCreateStateReloader() {
        return mAPI.didOpen();
    }

    /**
     * switchMap over the source cancels the previous source's stream. An Error from an action
     * stays the latest state until either merged stream emits again.
     */
    @Override
    protected Observable<State> onCreateStateSource() {
        // Maps command errors to the error state.
        Observable<State> commandErrorStateSource =
            Observable.merge(
                mUseCurrentLocationAction.getErrors(),
                mUsePostalCodeAction.getErrors(),
                mCommitLocationAction.getErrors()
            )
            .<State>map(throwable -> {
                UserException userError = EditLocationExceptions.fromException(throwable);
                return new State.Error(userError);
            })
            .distinctUntilChanged();

        return Observable.merge(
            subscribeLocationSource()
                .switchMap(locationSource -> ContentSources.subscribeStateForLocationSource(mAPI, locationSource)),
            commandErrorStateSource
        );
    }

    @Override
    protected void onSetupBindings(CompositeDisposable disposables) {
        // All three enabled bindings are held in one CompositeDisposable added to the given
        // disposables, so disposing those stops all three.
        disposables.add(bindActionsEnabled());
    }

    public VMAction1<Context, Void> getUseCurrentLocationAction() {
        return mUseCurrentLocationAction;
    }

    public VMAction2<Context, String, Void> getUsePostalCodeAction() {
        return mUsePostalCodeAction;
    }

    public VMAction1<Context, Void> getCommitLocationAction() {
        return mCommitLocationAction;
    }

    private Disposable bindActionsEnabled() {
        CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(bindUseCurrentLocationEnabled());
        disposables.add(bindEnterPostalCodeEnabled());
        disposables.add(bindCommitLocationEnabled());
        return disposables;
    }

    /**
     * Enabled only while the state is Ready, the postal-code action is idle and the platform
     * supports location lookup. combineLatest emits nothing until both inputs have emitted once,
     * and distinctUntilChanged forwards only changes of the flag.
     */
    private Disposable bindUseCurrentLocationEnabled() {
        Observable<Boolean> statePermitsActions = getState()
            .map(state -> state instanceof State.Ready);
        Observable<Boolean> anyActionExecuting = Observable.combineLatest(
            statePermitsActions,
            mUsePostalCodeAction.isExecuting(),
            (statePermits, someOtherActionExecuting) -> {
                return statePermits
                    && !someOtherActionExecuting
                    && Platform.currentPlatform().supportsFeature(PlatformFeature.LOCATION_LOOKUP);
            }
        ).distinctUntilChanged();

        return mUseCurrentLocationAction.bindEnabled(anyActionExecuting);
    }

    /**
     * Same rule as above without the platform check.
     */
    private Disposable bindEnterPostalCodeEnabled() {
        Observable<Boolean> anyActionExecuting = Observable.combineLatest(
            getState().map(state -> (state instanceof State.Ready)),
            mUseCurrentLocationAction.isExecuting(),
            (statePermits, someOtherActionExecuting) -> { return statePermits && !someOtherActionExecuting; }
        ).distinctUntilChanged();
        return mUsePostalCodeAction.bindEnabled(anyActionExecuting);
    }

    /**
     * Commit needs a Ready state holding ViewData.Location, so a SetupRequired view keeps it
     * disabled. Neither resolve action may be running: while the postal-code action runs the flag
     * is false even with a Location on screen.
     */
    private Disposable bindCommitLocationEnabled() {
        Observable<Boolean> canCommitLocation = Observable.combineLatest(
            getState().map(state -> (state instanceof State.Ready) && (((State.Ready) state).getViewData() instanceof ViewData.Location)),
            mUseCurrentLocationAction.isExecuting(),
            mUsePostalCodeAction.isExecuting(),
            (statePermits, someOtherActionExecuting, enterPostalAddrExecuting) -> {
                return statePermits && !someOtherActionExecuting && !enterPostalAddrExecuting;
            }
        ).distinctUntilChanged();
        return mCommitLocationAction.bindEnabled(canCommitLocation);
    }

    /**
     * Drops an ActiveLocation equal to the current one, because ActiveLocation compares by address
     * and time zone. Each new CommittedLocation instance still passes.
     */
    private Observable<LocationSource> subscribeLocationSource() {
        return mLocationSourceProperty.distinctUntilChanged()
            .compose(new log<>("subscribeLocationSource"));
    }

    /**
     * A null context throws when the Completable is created, not as a stream error.
     */
    private Completable executeUseLocationAction(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        // defer repeats the permission check on every subscription. Without permission the action
        // fails with SecurityException, which EditLocationExceptions turns into the
        // permission-denied text.
        return Completable.defer(() -> {
            if (!mLocator.hasLocationPermission(context)) {
                return Completable.error(new SecurityException("Insufficient permissions to read location."));
            }
            // Device location, then reverse geocoding, then the first server info; the server ID
            // and the address's postal code give the time zone. firstOrError fails the action if
            // server info completes without a value.
            return resolveCurrentLocation(context)
                .flatMap(resolvedAddress -> {
                    return mAPI.subscribeServerInfo()
                        .firstOrError()
                        .flatMap(serverInfo -> mLocator.getTimeZone(serverInfo.getServerID(), resolvedAddress.getPostalCode()))
                        .map(timeZone -> new LocationSource.ActiveLocation(resolvedAddress, timeZone));
                })
                .flatMapCompletable(location -> {
                    // Publishing the new source makes the state source switch to a Ready state for
                    // this choice.
                    return Completable.fromRunnable(() -> {
                        mLocationSourceProperty.onNext(location);
                    });
                });
        });
    }

    private Completable executeUsePostalCodeAction(Context context, String postalCode) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        // An invalid code fails before any lookup, and is shown as location not found.
        if (!LocationUtil.postalCodeIsValid(postalCode)) {
            return Completable.error(new LocationNotFoundError("Invalid postal code: '" + postalCode + "'"));
        }

        // zip subscribes to both lookups and builds an ActiveLocation from the address and the
        // zone; the first error from either ends the action. Geocoding errors are already replaced
        // in resolvePostalCodeLocation.
        return Single.zip(
            resolvePostalCodeLocation(context, postalCode),
            resolveTimeZone(postalCode),
            LocationSource.ActiveLocation::new
        )
        .flatMapCompletable(location -> Completable.fromRunnable(() -> mLocationSourceProperty.onNext(location)));
    }

    /**
     * A CommittedLocation source commits nothing: the empty stream completes switchMapCompletable
     * and the source is still reset. mapErrorCompletable wraps any failure, including an unknown
     * source type, in UnableToCommitLocationError. Because andThen runs only after success, a
     * failed commit leaves the active choice in place.
     */
    private Completable executeCommitLocationAction(Context context) {
        // We take the current active location source at action execution time so that if the
        // source is mutated during action execution, we don't continue to complete the action
        // based on the updated source.
        return subscribeLocationSource()
            .take(1)
            .switchMap(locationSource -> {
                if (locationSource instanceof LocationSource.CommittedLocation) {
                    // Nothing new to commit.
                    return Observable.empty();
                } else if (locationSource instanceof LocationSource.ActiveLocation) {
                    LocationSource.ActiveLocation activeLocation = (LocationSource.ActiveLocation) locationSource;
                    return Observable.just(activeLocation);
                } else {
                    return Observable.error(new IllegalArgumentException("Unknown LocationSource type: " + locationSource));
                }
            })
            .switchMapCompletable(activeLocation -> {
                String timeZoneId = activeLocation.getTimeZone().getID();
                // An empty postal code is sent as absent. For example, postal code "" with zone
                // "America/Chicago" commits absent and Optional.of("America/Chicago").
                Optional<String> postalCode = Optional.fromNullable(activeLocation.getResolvedAddress().getPostalCode().isEmpty() ? null : activeLocation.getResolvedAddress().getPostalCode());
                Optional<String> timeZone = Optional.fromNullable(timeZoneId);
                Completable networkCompletable = mAPI.commitLocation(postalCode, timeZone);

                if (TabloVariant.currentVariant().isHDMIProduct()) {
                    // Also send the time zone to the tuner.
                    Completable tunerCompletable = Completable.fromRunnable(
                        () -> {
                            Intent intent = new Intent();

                            intent.setClassName("com.raltania.nvtz", "com.raltania.nvtz.NVTZService");
                            intent.setAction("com.raltania.nvtz.action.SET_TIME_ZONE");
                            intent.putExtra("com.raltania.nvtz.extra.TIME_ZONE_ID", timeZoneId);

                            context.startService(intent);
                        }
                    )
                    // Ignore any error sending the time zone to the tuner.
                    .onErrorComplete()
                    // The service is started from the main thread.
                    .subscribeOn(AndroidSchedulers.mainThread());
                    // concatArray starts the tuner step only after the network commit completes,
                    // so a failed commit never reaches the service.
                    return Completable.concatArray(networkCompletable, tunerCompletable);
                } else {
                    return networkCompletable;
                }
            })
            .compose(new mapErrorCompletable(error -> new UnableToCommitLocationError("Error committing location", error)))
            .andThen(Completable.fromRunnable(() -> mLocationSourceProperty.onNext(new LocationSource.CommittedLocation())));
    }

    /**
     * An error in either the location fix or the reverse geocoding fails the Single.
     */
    private Single<ResolvedAddress> resolveCurrentLocation(Context context) {
        return mLocator
            .locate(context)
            .flatMap(location -> mLocator.reverseGeocodeFromLocation(context, location));
    }

    /**
     * switchMapSingle drops a lookup still pending when server info emits again. firstOrError
     * takes the first zone found, or fails if the stream completes first.
     */
    private Single<TimeZone> resolveTimeZone(String postalCode) {
        return mAPI.subscribeServerInfo()
            .switchMapSingle(serverInfo -> mLocator.getTimeZone(serverInfo.getServerID(), postalCode))
            .firstOrError();
    }

    private Single<ResolvedAddress> resolvePostalCodeLocation(Context context, String postalCode) {
        // If the postal code location can't be resolved, fall back to an address holding only
        // the postal code.
        return mLocator
            .reverseGeocodeFromPostal(context, postalCode)
            .onErrorResumeNext(throwable -> { return Single.just(new ResolvedAddress(postalCode)); });
    }

    /**
     * Represents the view model's state. Immutable.
     */
    public abstract static class State {
        private State() {}

        /**
         * Loading has no equals override, so two instances are never equal.
         */
        public static final class Loading extends State {
            public Loading() {}
        }

        public static final class Ready extends State {
            private final ViewData mViewData;

            public Ready(ViewData viewData) {
                mViewData = viewData;
            }

            public ViewData getViewData() {
                return mViewData;
            }

            /**
             * Equal when the ViewData values are equal by ViewData.equals; the
             * distinctUntilChanged steps on State use this to drop repeats.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                Ready ready = (Ready) o;

                return mViewData.equals(ready.mViewData);
            }

            @Override
            public int hashCode() {
                return mViewData.hashCode();
            }

            @Override
            public String toString() {
                return "Ready{"
                    + "mViewData="
                    + mViewData
                    + '}';
            }
        }

        public static final class Error extends State {
            private final UserException mError;

            public Error(UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            /**
             * Equal when the UserException values are equal by their own equals, which the
             * distinctUntilChanged on the action-error stream uses.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                Error error = (Error) o;

                return mError.equals(error.mError);
            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }
        }
    }

    /**
     * The private constructor keeps the two nested kinds as the only subtypes.
     */
    abstract static class LocationSource {
        private LocationSource() {}

        public static final class CommittedLocation extends LocationSource {
            public CommittedLocation() {}
        }

        /**
         * A resolved address with its time zone, chosen but not yet sent to the server.
         */
        public static final class ActiveLocation extends LocationSource {
            private final ResolvedAddress mResolvedAddress;
            private final TimeZone mTimeZone;

            public ActiveLocation(ResolvedAddress resolvedAddress, TimeZone timeZone) {
                mResolvedAddress = resolvedAddress;
                mTimeZone = timeZone;
            }

            public ResolvedAddress getResolvedAddress() {
                return mResolvedAddress;
            }

            public TimeZone getTimeZone() {
                return mTimeZone;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                ActiveLocation that = (ActiveLocation) o;

                if (!mResolvedAddress.equals(that.mResolvedAddress)) {
                    return false;
                }
                return mTimeZone.equals(that.mTimeZone);
            }

            /**
             * Matches equals on both fields: address hash times 31 plus zone hash. For example,
             * hashes 2 and 5 give 67.
             */
            @Override
            public int hashCode() {
                return (mResolvedAddress.hashCode() * 31) + mTimeZone.hashCode();
            }
        }
    }

    /**
     * Narrow API used by the view model.
     */
    public abstract static class APIProvider {
        /**
         * Each method forwards to the given Tablo's API.
         */
        public static APIProvider createFromTablo(Tablo tablo) {
            return new APIProvider() {
                @Override
                public Observable<Object> didOpen() {
                    return tablo.didOpen();
                }

                @Override
                public Observable<ServerInfo> subscribeServerInfo() {
                    return tablo.getAPI().getServerInfo();
                }

                @Override
                public Observable<LocationInfo> subscribeLocationInfo() {
                    return tablo.getAPI().getLocationInfo();
                }

                @Override
                public Observable<Boolean> subscribeInitialSetupComplete() {
                    // Derived from the server-info stream, so it emits on every ServerInfo,
                    // repeated values included.
                    return tablo.getAPI()
                        .getServerInfo()
                        .map(ServerInfo::isSetupCompleted);
                }

                @Override
                public Completable commitLocation(Optional<String> postalCode, Optional<String> timeZone) {
                    // ignoreElements keeps only the completion or error of the commit call.
                    return tablo.getAPI()
                        .commitEditLocation(postalCode, timeZone)
                        .ignoreElements();
                }
            };
        }

        public abstract Observable<Object> didOpen();

        public abstract Observable<ServerInfo> subscribeServerInfo();

        public abstract Observable<LocationInfo> subscribeLocationInfo();

        public abstract Observable<Boolean> subscribeInitialSetupComplete();

        public abstract Completable commitLocation(Optional<String> postalCode, Optional<String> timeZone);
    }
}
