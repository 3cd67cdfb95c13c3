/*
 * Drives the Tablo selection screen. A scan finds devices, tags each as paired or not, sorts them
 * by name and publishes them as a Loaded list; that list is then mapped into a screen State of
 * Scanning, TabloList, NoTabloFound or Error. Select and deselect actions first record in global
 * preferences whether the last disconnect was manual, then activate or deactivate through
 * TabloManager. A deselect also starts a new scan. All shared state lives in BehaviorSubjects, so
 * a new subscriber gets the latest value at once, and an optional loop repeats the rescan every 10
 * seconds.
 */
package com.raltania.tablo.viewmodel.tablomanagement;

import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.analytics.events.TabloDeselectedEvent;
import com.raltania.tablo.analytics.events.TabloSelectedEvent;
import com.raltania.tablo.model.api.APIKeys;
import com.raltania.tablo.model.exceptions.tablo.NoNetworkConnectionException;
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;
import com.raltania.tablo.model.http.RxHttp;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloInfo;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.action.VMAction2;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public final class TabloManagerViewModel extends ViewModel {

    /**
     * Taken from a system property when the class loads, with a built-in default. The field is not
     * final, and the play-video action reads it each time its lambda runs.
     */
    public static String PAYWALL_VIDEO_URL = System.getProperty("tablo.paywall.video_url", "https://www.vendor.example/client-paywall-videos/android");
    /**
     * Global preference key: select writes false, deselect writes true, and
     * wasLastDisconnectManual() reads it.
     */
    private static final String PREFERENCE_DID_MANUAL_DISCONNECT = "TabloManagerVM.PREFERENCE_DID_MANUAL_DISCONNECT";

    private final TabloManager mTabloManager;
    /**
     * Absent while TabloManager reports no active tablo.
     */
    private final BehaviorSubject<Optional<TabloViewModel>> mActiveTabloViewModelSubject;
    private final BehaviorSubject<State> mStateSubject;
    /**
     * Starts as Loading; each rescan replaces it with the Loaded values its scan emits.
     */
    private final BehaviorSubject<Loaded<List<ReachableTabloViewData>>> mDiscoveredTablos;
    private final VMAction0<Void> mRescanAction;
    private final VMAction1<ReachableTabloViewData, Void> mSelectTabloAction;
    private final VMAction0<Void> mDeselectTabloAction;
    private final VMAction0<String> mPlayVideoAction;
    private final VMAction2<TabloInfo, APIKeys, Tablo> mActivateCloudTablo;

    /**
     * False at start, so periodic rescans stay off until setAutoRescanEnabled(true).
     */
    private final BehaviorSubject<Boolean> mAutoRescanEnabled;

    public TabloManagerViewModel(TabloManager tabloManager) {
        mTabloManager = tabloManager;
        mActiveTabloViewModelSubject = BehaviorSubject.createDefault(Optional.absent());
        mStateSubject = BehaviorSubject.createDefault(new State.Scanning());
        mDiscoveredTablos = BehaviorSubject.createDefault(Loaded.loading());
        mAutoRescanEnabled = BehaviorSubject.createDefault(false);

        // Each active-tablo emission builds a new TabloViewModel whose provider returns that exact
        // tablo. An absent tablo becomes an absent view model.
        ObservableExtensionsKt.relayValues(mTabloManager.getActiveTablo()
                                                        .map(optTablo -> Optional.fromNullable(optTablo.isPresent() ? new TabloViewModel(new TabloProvider() {
                                                            @Override public Single<Tablo> getTablo() {
                                                                return Single.just(optTablo.get());
                                                            }
                                                        }) : null)),
                                           mActiveTabloViewModelSubject);

        // Every Loaded emitted by scanForTablos() is pushed into mDiscoveredTablos, and the action
        // completes when the scan stream completes.
        mRescanAction = VMAction0.createFromCompletable(() -> scanForTablos().switchMapCompletable(loaded -> Completable.fromRunnable(() -> mDiscoveredTablos.onNext(loaded))));

        // switchMap drops an unfinished previous-tablo lookup once a newer Loaded arrives.
        // distinctUntilChanged relies on State equality, so back-to-back Loading values yield only
        // one Scanning.
        ObservableExtensionsKt.relayValues(mDiscoveredTablos.switchMap(loaded -> {
            if (loaded.isLoading()) {
                return Observable.just(new State.Scanning());
            } else if (loaded.isError()) {
                // The scan wraps NoTabloDiscoveredException as the cause of a UserException, so
                // the cause is checked here. Only the first hasPreviouslyActiveTablo value is used
                // to build NoTabloFound.
                if (loaded.getError().getCause() instanceof NoTabloDiscoveredException) {
                    return mTabloManager.hasPreviouslyActiveTablo()
                            .take(1)
                            .map(State.NoTabloFound::new);
                } else {
                    return Observable.just(new State.Error(loaded.getError()));
                }
            } else {
                return Observable.just(new State.TabloList(loaded.getValue()));
            }
        }).distinctUntilChanged(), mStateSubject);

        // Starts false, so select stays disabled until TabloManager first reports whether a tablo
        // is active.
        final BehaviorSubject<Boolean> hasNoActiveTabloSubject = BehaviorSubject.createDefault(false);

        // Inverts the active-tablo flag to feed the select action's enabled state.
        ObservableExtensionsKt.relayValues(mTabloManager.hasActiveTablo().map(a -> !a), hasNoActiveTabloSubject);

        // concatArray runs the steps in order: it clears the manual-disconnect flag on the main
        // thread, then activates and discards activation's emitted items. The analytics event,
        // which carries the server version, is logged only after both complete.
        mSelectTabloAction = VMAction1.createFromCompletable(loadedTablo -> {
            return Completable.concatArray(Completable.fromRunnable(() -> GlobalPreferences.get()
                                                                                          .writeBoolean(PREFERENCE_DID_MANUAL_DISCONNECT, false))
                                                      .subscribeOn(AndroidSchedulers.mainThread()), mTabloManager.activateTablo(loadedTablo.getTabloInfo()).ignoreElements())
                              .doOnComplete(() -> {
                                  Analytics.getInstance().logEvent(new TabloSelectedEvent(loadedTablo.getTabloInfo().getServerInfo().getVersion().toString()));
                              });
        });
        // Selecting is allowed only while no tablo is active.
        mSelectTabloAction.bindEnabled(hasNoActiveTabloSubject);

        final Observable<Boolean> hasActiveTablo = mTabloManager.hasActiveTablo();
        // The steps run in order: set the manual-disconnect flag, clear the active tablo's
        // update-prompt preferences, then deactivate. The prompt-clearing step completes even on
        // error, so deactivation still runs; a failure while writing the flag still ends the
        // chain.
        mDeselectTabloAction = VMAction0.createFromCompletable(() -> {
            return Completable.concatArray(Completable.fromRunnable(() -> GlobalPreferences.get()
                                                                                          .writeBoolean(PREFERENCE_DID_MANUAL_DISCONNECT, true))
                                                      .subscribeOn(AndroidSchedulers.mainThread()), getActiveTabloViewModel()
                                                      .take(1)
                                                      .switchMap(optViewModel -> {
                                                          // With no active view model, prompt clearing is
                                                          // skipped and the chain goes straight on to
                                                          // deactivation.
                                                          if (!optViewModel.isPresent()) {
                                                              return Observable.empty();
                                                          }

                                                          return optViewModel.get()
                                                                  .usingTablo(tablo -> tablo.usingPreferences(prefs -> Observable.fromRunnable(() -> {
                                                                      // clear the stored update prompt version and time
                                                                      if (prefs.hasPreferences("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_VERSION")) {
                                                                          prefs.removePreference("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_VERSION");
                                                                      }
                                                                      if (prefs.hasPreferences("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_TIME")) {
                                                                          prefs.removePreference("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_TIME");
                                                                      }
                                                                  }).subscribeOn(AndroidSchedulers.mainThread())));
                                                      })
                                                      // Complete regardless of error
                                                      .ignoreElements()
                                                      .onErrorComplete(), mTabloManager.deactivateTablo())
                              .doOnComplete(() -> {
                                  // Runs only after deactivation completes, so the rescan sees the
                                  // device as no longer active.
                                  triggerRescan();
                                  Analytics.getInstance().logEvent(new TabloDeselectedEvent());
                              });
        });
        // Deselecting is allowed only while a tablo is active.
        mDeselectTabloAction.bindEnabled(hasActiveTablo);
        // Emits whatever RxHttp.resolveRedirect returns for the paywall URL value at run time.
        mPlayVideoAction = new VMAction0<String>(() -> RxHttp.resolveRedirect(PAYWALL_VIDEO_URL));
        // Only completion is reported; the Tablo that activation emits is discarded.
        mActivateCloudTablo = VMAction2.createFromCompletable((tablo, apiKeys) -> mTabloManager.activateCloudTablo(tablo, apiKeys).ignoreElements());

        // Sets up the auto-rescan pipeline, idle until enabled, then starts one scan at once so
        // the list begins loading.
        bindAutoRescanEnabled();
        triggerRescan();
    }

    public void setAutoRescanEnabled(boolean enabled) {
        mAutoRescanEnabled.onNext(enabled);
    }

    private Disposable bindAutoRescanEnabled() {
        // When enabled, rescans at once and then every 10 seconds; concatMap keeps scans from
        // overlapping, and LATEST keeps only the newest pending tick while one is running.
        // Disabling cancels the timer through switchMap; a scan already started still finishes,
        // so its result replaces the Loading it published.
        return mAutoRescanEnabled.distinctUntilChanged()
                                 .switchMap(enabled -> {
                                     // Switching to an empty stream cancels the running interval
                                     // timer.
                                     if (!enabled) {
                                         return Observable.<Long>empty();
                                     } else {
                                         return Observable.interval(0, 10, TimeUnit.SECONDS)
                                                          .toFlowable(BackpressureStrategy.LATEST)
                                                          .toObservable();
                                     }
                                 })
                                 .concatMap(__ -> {
                                     // Errors are turned into completion, so one failed scan does
                                     // not end the loop.
                                     return mRescanAction.execute().onErrorComplete();
                                 })
                                 .subscribeWith(new defaultSafeDisposableObserver<>());
    }

    /**
     * Returns false if the flag was never written.
     */
    public boolean wasLastDisconnectManual() {
        return GlobalPreferences.get().readBoolean(PREFERENCE_DID_MANUAL_DISCONNECT, false);
    }

    public VMAction2<TabloInfo, APIKeys, Tablo> getActivateCloudTabloAction() {
        return mActivateCloudTablo;
    }

    /**
     * For each list from scan(), pairing info is read for every tablo concurrently, so results
     * arrive in any order. toSortedList then waits for the whole stream to complete and emits one
     * list sorted by name, and toLoaded turns failures into UserException.
     */
    private Observable<Loaded<List<ReachableTabloViewData>>> scanForTablos() {
        return mTabloManager.scan()
                            .flatMap(discoveredTablos -> Observable.fromIterable(discoveredTablos).flatMap(tabloInfo -> mTabloManager.getPairingManager()
                                                                                                                                     .readPairingInfoForTabloAsync(tabloInfo.getServerID())
                                                                                                                                     .toObservable()
                                                                                                                                     .map(pairingInfo -> {
                                                                                                                                         boolean isPaired;
                                                                                                                                         // Only WampPaired counts as paired; any other
                                                                                                                                         // pairing info type gives false.
                                                                                                                                         if (pairingInfo instanceof PairingManager.PairingInfo.WampPaired) {
                                                                                                                                             isPaired = true;
                                                                                                                                         } else {
                                                                                                                                             isPaired = false;
                                                                                                                                         }
                                                                                                                                         return new ReachableTabloViewData(
                                                                                                                                                 tabloInfo, isPaired);
                                                                                                                                     })))
                            .toSortedList((a, b) -> {
                                // String.compareTo is case-sensitive, so "Zed" sorts before
                                // "attic": upper-case letters have lower character codes.
                                return a.getName().compareTo(b.getName());
                            })
                            .toObservable()
                            .compose(new toLoaded<>(cause -> {
                                UserException userException;
                                if (cause instanceof NoTabloDiscoveredException) {
                                    // Keeps the original exception as cause, which the State
                                    // mapping checks to choose NoTabloFound.
                                    userException = new UserException(new LocalizedString(R.string.no_tablo_found), cause);
                                } else if (cause instanceof NoNetworkConnectionException) {
                                    // Same title as the no-device case, plus a connectivity
                                    // message; State mapping treats it as Error, not NoTabloFound.
                                    userException = new UserException(new LocalizedString(R.string.no_tablo_found),
                                                                      new LocalizedString(R.string.no_network_connectivity),
                                                                      cause);
                                } else {
                                    userException = UserExceptions.fromException(cause);
                                }

                                // Every scan failure is logged, whichever branch built the
                                // user-facing error.
                                Timber.e(cause, "scanForTablos().Exception: ");

                                return userException;
                            }));
    }

    public void triggerRescan() {
        // Runs a scan and swallows its errors, so callers get no result or failure.
        mRescanAction.execute().onErrorComplete().subscribe(new defaultSafeDisposableObserver<>());
    }

    public Observable<Optional<TabloViewModel>> getActiveTabloViewModel() {
        // Being a BehaviorSubject, it replays the current view model (or absent) to each new
        // subscriber.
        return mActiveTabloViewModelSubject;
    }

    public VMAction0<Void> getDeselectTabloAction() {
        return mDeselectTabloAction;
    }

    public VMAction1<ReachableTabloViewData, Void> getSelectTabloAction() {
        return mSelectTabloAction;
    }

    public VMAction0<Void> getRescanAction() {
        return mRescanAction;
    }

    public VMAction0<String> getPlayVideoAction() {
        return mPlayVideoAction;
    }

    public Observable<Loaded<List<ReachableTabloViewData>>> getDiscoveredTablos() {
        return mDiscoveredTablos;
    }

    public Observable<Boolean> hasDiscoveredTabloPreviously() {
        // Reads straight from TabloManager on each call; no value is cached here.
        return mTabloManager.hasPreviouslyActiveTablo();
    }

    public PairingManager getPairingManager() {
        return mTabloManager.getPairingManager();
    }

    public Observable<State> getState() {
        // The subject's feed is already deduplicated; this also keeps equal States from repeating
        // for each new subscriber.
        return mStateSubject.distinctUntilChanged();
    }

    /**
     * State equality is by concrete class plus each subclass's own payload, which lets
     * distinctUntilChanged drop repeats.
     */
    public static abstract class State {
        public boolean isScanning() {
            return this instanceof Scanning;
        }

        public boolean isTabloList() {
            return this instanceof TabloList;
        }

        public boolean isNoTabloFound() {
            return this instanceof NoTabloFound;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            // Same concrete class is enough here, so all Scanning instances are equal.
            return true;
        }

        @Override public int hashCode() {
            return getClass().hashCode();
        }

        public static final class Scanning extends State {}

        public static final class TabloList extends State {

            private final List<ReachableTabloViewData> mTabloList;

            public TabloList(List<ReachableTabloViewData> tabloList) {
                mTabloList = tabloList;
            }

            public List<ReachableTabloViewData> getTabloList() {
                return mTabloList;
            }

            @Override public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                if (!super.equals(o)) return false;

                TabloList tabloList = (TabloList) o;

                // Lists compare element by element, using ReachableTabloViewData.equals, so any
                // name, info or paired change counts as a new state.
                return mTabloList.equals(tabloList.mTabloList);
            }

            @Override public int hashCode() {
                int result = super.hashCode();
                // Combines the class-based base hash with the list hash, in line with equals.
                result = 31 * result + mTabloList.hashCode();
                return result;
            }

            @Override public String toString() {
                return "TabloList{" +
                        "mTabloList=" + mTabloList +
                        '}';
            }

        }

        public static final class NoTabloFound extends State {

            private final boolean mHasSeenTabloBefore;

            public NoTabloFound(boolean hasSeenTabloBefore) {
                mHasSeenTabloBefore = hasSeenTabloBefore;
            }

            public boolean hasSeenTabloBefore() {
                return mHasSeenTabloBefore;
            }

            @Override public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                if (!super.equals(o)) return false;

                NoTabloFound that = (NoTabloFound) o;

                // NoTabloFound(true) and NoTabloFound(false) are different states and both get
                // emitted.
                return mHasSeenTabloBefore == that.mHasSeenTabloBefore;
            }

            @Override public int hashCode() {
                int result = super.hashCode();
                // Adds 1 or 0 for the flag to the class-based hash.
                result = 31 * result + (mHasSeenTabloBefore ? 1 : 0);
                return result;
            }

            @Override public String toString() {
                return "NoTabloFound{" +
                        "mHasSeenTabloBefore=" + mHasSeenTabloBefore +
                        '}';
            }

        }

        public static final class Error extends State {

            /**
             * The only payload of this state; equality and hash depend on UserException alone.
             */
            private UserException mError;

            public Error(UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            @Override public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Error error = (Error) o;

                // Equality here is UserException.equals alone; the class check above stands in for
                // the base equality check.
                return mError.equals(error.mError);
            }

            @Override public int hashCode() {
                // Built from the error only, without the class hash the other subclasses use.
                return mError.hashCode();
            }
        }

    }

}
