/*
 * Turns the active-Tablo stream from TabloManager into a screen State, and offers an action that
 * reopens the selected Tablo when its store cannot be read. load() ties the derived state to the
 * mState subject and starts the manager's own load under one CompositeDisposable. unload() and
 * onCleared() dispose that CompositeDisposable. The reload action reads the newest value of
 * mState, so it waits until a state has been relayed and only acts for TabloSelected.
 * subscribeState() hands out the subject, so a new subscriber gets the latest state first.
 */
package com.raltania.tablo.viewmodel.main;

import androidx.lifecycle.ViewModel;

import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.transformers.log;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.model.pvr.TabloState;
import com.raltania.tablo.model.variants.ActivationBehaviour;
import com.raltania.tablo.viewmodel.action.VMAction0;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import timber.log.Timber;

public final class MainViewModel extends ViewModel {
    private static final String TAG = "MainViewModel";

    private final TabloManager mTabloManager;

    private final Observable<State> mStateSource;
    /**
     * Created with no default value, so subscribers and the reload action see nothing until the
     * first state arrives from mStateSource.
     */
    private final BehaviorSubject<State> mState;
    private final VMAction0<Void> mReloadCacheAction;

    private Disposable mDisposable;

    public MainViewModel(TabloManager tabloManager) {
        mTabloManager = tabloManager;
        mState = BehaviorSubject.create();
        // A present Tablo gives TabloSelected. With no Tablo, a LinkedCloudServer activation
        // behaviour gives AccountLink, and any other behaviour gives TabloManagement. This mapping
        // never produces StartingServer.
        mStateSource = mTabloManager.getActiveTablo()
                .map(optTablo -> {
                    Timber.d("[HDMIDEBUG] mStateSource optTablo = " + optTablo);
                    if (optTablo.isPresent()) {
                        return (State) new State.TabloSelected(optTablo.get());
                    }

                    if (VariantConfig.getActivationBehaviour() instanceof ActivationBehaviour.LinkedCloudServer) {
                        return new State.AccountLink();
                    }

                    return new State.TabloManagement();
                }).distinctUntilChanged()
                .compose(new log<>("HDMIDEBUG.mStateSource"));
        // The cache reload runs only when the variant's server behaviour is local. Otherwise the
        // action completes at once and does nothing.
        mReloadCacheAction = VMAction0.createFromCompletable(() -> {
            if (VariantConfig.getServerBehaviour().isLocalServer()) {
                return reloadTabloCache();
            }

            return Completable.complete();
        });
    }

    /**
     * Loads the view model and acquires resources necessary to drive its behavior.
     */
    public Disposable load() {
        // Disposes any earlier bindings first, so calling load() twice does not leave two
        // subscriptions to the manager.
        unload();
        mDisposable = setupBindings();
        return mDisposable;
    }

    /**
     * Unloads the view model and releases all resources.
     */
    public void unload() {
        // The null check and the reset to null let unload() be called any number of times,
        // including before load().
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        unload();
    }

    private Disposable setupBindings() {
        final CompositeDisposable disposable = new CompositeDisposable();

        // Both disposables go into one composite, so disposing the returned value stops the state
        // relay and the manager load together.
        disposable.add(ObservableExtensionsKt.relayValues(mStateSource, mState));
        disposable.add(mTabloManager.load());
        return disposable;
    }

    public Observable<State> subscribeState() {
        return mState.compose(new log<>(TAG + ".subscribeState"));
    }

    public VMAction0<Void> getReloadCacheAction() {
        return mReloadCacheAction;
    }

    private Completable reloadTabloCache() {
        // take(1) reads only the current state. A state other than TabloSelected becomes an empty
        // stream, so the Completable finishes without touching any Tablo.
        return mState.take(1L)
                .switchMap(state -> {
                    if (!shouldReloadCacheForState(state)) {
                        return Observable.empty();
                    }

                    return Observable.just(tabloForState(state));
                })
                .switchMapCompletable(this::reloadCacheForTablo);
    }

    private Completable reloadCacheForTablo(Tablo tablo) {
        // Deferred so the state, readability, close and open sources are built fresh for each
        // subscription to the action.
        return Completable.defer(() -> {
            // Waits for the Tablo to be open, then closes and reopens it only if its store is not readable.
            final Observable<TabloState> state = tablo.getState();
            final Single<Boolean> readable = tablo.isStoreReadable()
                    .onErrorReturnItem(false);
            final Completable stateOpen = state.map(TabloState::isOpen)
                    .filter(value -> value)
                    .take(1L)
                    .ignoreElements();
            final Completable closeTablo = tablo.close()
                    .doOnError(error -> Timber.e(error, "reloadCacheForTablo(): Error closing Tablo = " + error))
                    .onErrorComplete();
            final Completable openTablo = tablo.open()
                    .ignoreElements();

            // Order matters: the store is only checked after the Tablo reports open, and the
            // reopen only happens after the close completes.
            return stateOpen.andThen(readable.flatMapCompletable(isReadable -> {
                if (isReadable) {
                    Timber.d("reloadCacheForTablo(): Tablo store is readable. Not reloading.");
                    return Completable.complete();
                }

                Timber.d("reloadCacheForTablo(): Tablo store is not readable. Reloading.");
                return closeTablo.andThen(openTablo);
            }));
        });
    }

    private Tablo tabloForState(State state) {
        // Precondition: callers check shouldReloadCacheForState first, so reloadTabloCache never
        // reaches this throw.
        if (!state.isTabloSelected()) {
            throw new IllegalArgumentException("Cannot get Tablo from state: " + state);
        }
        return state.<State.TabloSelected>cast().getTablo();
    }

    private boolean shouldReloadCacheForState(State state) {
        return state.isTabloSelected();
    }

    /**
     * The private constructor limits subclasses to the nested types, so the is* checks cover every
     * kind of State.
     */
    public static abstract class State {
        private State() { }

        public boolean isStartingServer() {
            return this instanceof StartingServer;
        }

        public boolean isTabloManagement() {
            return this instanceof TabloManagement;
        }

        public boolean isTabloSelected() { return this instanceof TabloSelected; }

        public boolean isAccountLink() { return this instanceof AccountLink; }

        /**
         * The cast is unchecked. Asking for the wrong subtype fails with ClassCastException at the
         * caller's assignment, not here.
         */
        public <T extends State> T cast() {
            //noinspection unchecked
            return (T)this;
        }

        public static final class StartingServer extends State {
        }

        public static final class TabloManagement extends State {
        }

        public static final class TabloSelected extends State {
            private final Tablo mTablo;

            public TabloSelected(Tablo tablo) {
                mTablo = tablo;
            }

            public Tablo getTablo() { return mTablo; }
        }

        public static final class AccountLink extends State {}
    }
}
