/*
 * Shows the details of one airing by swapping loading, ready and error child fragments into a
 * content slot as the view model's load state changes. onCreate injects the backstack and gets a
 * view model for the airing path stored in the arguments. onStart subscribes the bindings and then
 * calls load, and onStop unloads and disposes them. A second binding leaves the screen once the
 * airing is reported deleted, and a not-found error navigates back instead of showing an error.
 * The arguments must come from createArguments or create so that the path is present.
 */
package com.raltania.tablo.leanback.ui.livetv.airingdetails;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.EmptyFragment;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.AiringDetailsViewModel;
import com.raltania.tablo.viewmodel.types.Loaded;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

@ViewModelScope(scopes = AiringDetailsViewModel.class)
public final class LiveTVAiringDetailsFragmentLeanback extends ContentFragmentLeanback {
    /**
     * Bundle key for the airing path. Both onCreate and readyViewState read the path back with
     * this key.
     */
    private final static String ARG_KEY_AIRING_PATH = "LiveTVAiringDetailsFragmentLeanback.ARG_KEY_AIRING_PATH";

    private AiringDetailsViewModel mViewModel;
    /**
     * Holds the bindings for one start/stop cycle and is null outside it. errorViewState also adds
     * its recover binding here.
     */
    private CompositeDisposable mDisposable;
    @Inject
    Backstack mBackstack;



    public LiveTVAiringDetailsFragmentLeanback() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets mBackstack before anything below can use it.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        setContentOverwriteBehaviour(OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);

        ObjectPath airingPath = (ObjectPath) getParcelableArgument(ARG_KEY_AIRING_PATH);
        mViewModel = TabloViewModelProviders.of(this).get(AiringDetailsViewModel.class, airingPath);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                R.color.fragment_background_default));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The bindings are subscribed before load() is requested.
        mDisposable = setupBindings();

        mViewModel.load();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the load() in onStart. Disposing the container also drops any recover binding
        // that errorViewState added.
        mViewModel.unload();
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    //region UI Setup
    private CompositeDisposable setupBindings() {
        // Uses one container so that onStop can dispose both bindings with a single call.
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindViewState());
        disposable.add(bindDeselectWhenAiringDeleted());
        return disposable;
    }

    private Disposable bindViewState() {
        // Emissions in the same load state are dropped, so two done emissions in a row build only
        // one content fragment.
        return mViewModel.getProperties()
                .distinctUntilChanged(Loaded::getState)
                .switchMap(properties -> {
                    if (properties.isLoading()) {
                        return Observable.just(loadingViewState());
                    }
                    else if (properties.isDone()) {
                        return Observable.just(readyViewState());
                    }
                    else {
                        // A NotFoundException cause shows no error view. Instead, the stream
                        // becomes NavUtil.goBack's result, turned into an Observable.
                        if (properties.getError().getCause() instanceof NotFoundException) {
                            return NavUtil.goBack(mBackstack).toObservable();
                        }

                        // The view model's reload action is wired in as the error screen's retry.
                        return Observable.just(errorViewState(properties.getError(), mViewModel.getReloadAction()));
                    }
                })

                .distinctUntilChanged((s1, s2) -> s1.getFragment().getClass().equals(s2.getFragment().getClass()))
                .map(ViewState::getFragment)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Fragment>() {
                    @Override
                    public void onNext(Fragment fragment) {
                        super.onNext(fragment);
                        // Each fragment that gets this far is pushed into the content endpoint on
                        // the main thread. States whose fragments share a class with the previous
                        // one were already dropped above, so a repeated loading state does not
                        // replace the slot.
                        getContentEndpoint().accept(fragment);
                    }
                });
    }

    private Disposable bindDeselectWhenAiringDeleted() {
        // Only the first true value acts. False values are filtered out, and take(1) ends the
        // stream after a single back navigation.
        return mViewModel.isAiringDeleted()
                .filter(isDeleted -> isDeleted)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        // Calls goBack on the backstack directly, unlike the NavUtil path used for
                        // a not-found error.
                        mBackstack.goBack();
                    }
                });
    }
    //endregion

    //region ViewState
    private ViewState loadingViewState() {
        // Builds a new loading fragment on each call.
        LoadingFragmentLeanback loadingFragment = new LoadingFragmentLeanback();
        return new ViewState.Loading(loadingFragment);
    }

    private ViewState readyViewState() {
        // Reads the path again from the arguments rather than from a field.
        ObjectPath airingPath = (ObjectPath)getParcelableArgument(ARG_KEY_AIRING_PATH);
        LiveTVAiringDetailsContentFragmentLeanback contentFragment =
                LiveTVAiringDetailsContentFragmentLeanback.create(airingPath);
        return new ViewState.Ready(contentFragment);
    }

    private ViewState errorViewState(UserException error, VMAction0<Void> recoverAction) {
        // User Error
        String title = this.getString(R.string.livetv_fragment_error_recovery_title);
        // Passes the view model's simple class name to the error fragment along with the error and
        // the title.
        ErrorFragment errorFragment = ErrorFragment.create(error, mViewModel.getClass().getSimpleName(), title);

        Disposable recoverDisposable = errorFragment.bindRecoverAction0(recoverAction);
        // The recover binding lives until onStop disposes mDisposable, so mDisposable has to be
        // non-null when this runs.
        mDisposable.add(recoverDisposable);

        return new ViewState.Error(errorFragment);
    }
    //endregion

    //region Nested Classes

    private abstract static class ViewState {
        /**
         * Each state wraps one fragment, and the state binding compares states only by that
         * fragment's class.
         */
        protected abstract Fragment getFragment();

        public boolean isReady() {
            return this instanceof Ready;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isLoading() {
            return this instanceof Loading;
        }

        /**
         * This is an unchecked cast. The caller picks T, and a wrong choice fails with a
         * ClassCastException where the result is used.
         */
        public <T extends ViewState> T cast() {
            return (T) this;
        }

        public final static class Ready extends ViewState {
            private final Fragment mContentFragment;

            public Ready(Fragment contentFragment) {
                mContentFragment = contentFragment;
            }

            /**
             * Only delegates to the base class, so a Ready still reports false.
             */
            @Override
            public boolean isError() {
                return super.isError();
            }

            @Override
            public Fragment getFragment() {
                return mContentFragment;
            }
        }

        public final static class Error extends ViewState {
            private final Fragment mErrorFragment;

            public Error(Fragment errorFragment) {
                mErrorFragment = errorFragment;
            }

            @Override
            public Fragment getFragment() {
                return mErrorFragment;
            }
        }

        public final static class Loading extends ViewState {
            private final Fragment mLoadingFragment;

            public Loading(Fragment loadingFragment) {
                mLoadingFragment = loadingFragment;
            }

            @Override
            public Fragment getFragment() {
                return mLoadingFragment;
            }
        }
        /**
         * The state binding never produces this state. getFragment builds a new EmptyFragment on
         * every call.
         */
        public final static class Empty extends ViewState {
            @Override
            public Fragment getFragment() {
                return new EmptyFragment();
            }

            public Empty() {}
        }
    }
    //endregion

    public static Bundle createArguments(ObjectPath path) {
        // Stores only the airing path, under the same key that onCreate and readyViewState read.
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_AIRING_PATH, path);
        return args;
    }

    /**
     * Builds the fragment with its arguments already set, so onCreate can find the path.
     */
    public static LiveTVAiringDetailsFragmentLeanback create(ObjectPath airingPath) {
        LiveTVAiringDetailsFragmentLeanback fragment = new LiveTVAiringDetailsFragmentLeanback();
        fragment.setArguments(createArguments(airingPath));
        return fragment;
    }
}
