/*
 * Hosts a read-more screen for a show or airing, swapping its content fragment to match the state
 * stream of a ReadMoreVM looked up with the path from its arguments. onCreate injects the back
 * stack and obtains the view model, onStart subscribes to state and then starts loading, and
 * onStop unloads and disposes every subscription. Each Loading, Error, Show or Airing state builds
 * a new child fragment and passes it to setContentFragment. The error screen's recover and cancel
 * bindings join the same CompositeDisposable as the state binding, so all of them are released
 * together at onStop.
 */
package com.raltania.tablo.leanback.ui.common.readmore;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.common.readmore.airing.AiringContentFragment;
import com.raltania.tablo.leanback.ui.common.readmore.show.ShowContentFragment;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.readmore.ReadMoreVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

@ViewModelScope(scopes = ReadMoreVM.class)
public final class ReadMoreFragment extends ContentFragmentLeanback {

    /**
     * Bundle key for the ObjectPath that createArguments writes and onCreate reads back.
     */
    private static final String ARGS_KEY_SHOW_OR_AIRING_PATH = "ReadMoreFragment.ARGS_KEY_SHOW_OR_AIRING_PATH";

    @Inject Backstack mBackstack;

    private ReadMoreVM mViewModel;
    /**
     * Created in onStart and nulled in onStop; it holds the state binding plus any error-screen
     * action bindings, and createErrorFragment adds to it without a null check.
     */
    private CompositeDisposable mDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so mBackstack is already set during any base-class
        // creation logic.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        ObjectPath showOrAiringPath = getParcelableArgument(ARGS_KEY_SHOW_OR_AIRING_PATH);
        // The view model is requested by class together with the path taken from the arguments.
        mViewModel = TabloViewModelProviders.of(this).get(ReadMoreVM.class, showOrAiringPath);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The binding is made before load() so the subscription exists when loading begins.
        mDisposable = setupBindings();
        mViewModel.load();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unloading pairs with load() in onStart, so a stop and restart rebinds and reloads from
        // the beginning.
        mViewModel.unload();
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private CompositeDisposable setupBindings() {
        final CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindViewState());
        return disposable;
    }

    private Disposable bindViewState() {
        // States are delivered on the main thread because each one replaces a fragment.
        return mViewModel.getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(
                        new safeDisposableObserver<ReadMoreVM.State>() {
                            @Override
                            public void onNext(ReadMoreVM.State state) {
                                setContentFragmentForState(state);
                            }
                        }
                );
    }

    /**
     * Every state yields a new fragment, so a sequence such as Loading, Show, Loading replaces the
     * content three times; a State subclass not matched here throws rather than leaving the old
     * content in place.
     */
    private void setContentFragmentForState(ReadMoreVM.State state) {
        Fragment fragment;
        if (state instanceof ReadMoreVM.State.Loading) {
            fragment = createLoadingFragment();
        } else if (state instanceof ReadMoreVM.State.Error) {
            fragment = createErrorFragment((ReadMoreVM.State.Error)state);
        } else if (state instanceof ReadMoreVM.State.Show) {
            fragment = createShowFragment((ReadMoreVM.State.Show)state);
        } else if (state instanceof ReadMoreVM.State.Airing) {
            fragment = createAiringFragment((ReadMoreVM.State.Airing)state);
        } else {
            throw new IllegalArgumentException("Unknown ReadMoreVM.State: " + state);
        }

        setContentFragment(fragment);
    }

    private Fragment createLoadingFragment() {
        return LoadingFragmentLeanback.create();
    }

    private Fragment createErrorFragment(ReadMoreVM.State.Error errorState) {
        final ErrorFragment fragment = ErrorFragment.create(
                errorState.getError(),
                mViewModel.getClass().getSimpleName(),
                getString(R.string.common_recovery_title),
                getString(R.string.common_cancel)
        );

        // Recover runs the view model's reload action and cancel runs a go-back action on the back
        // stack; both disposables are added to mDisposable so they end with the state binding.
        final Disposable recoverDisposable = fragment.bindRecoverAction0(mViewModel.getReloadAction());
        final Disposable cancelDisposable = fragment.bindCancelAction0(NavUtil.createGoBackAction(mBackstack));

        mDisposable.add(recoverDisposable);
        mDisposable.add(cancelDisposable);

        return fragment;
    }

    /**
     * Both content fragments are built from the path held by the view model; the state object only
     * decides which kind is created.
     */
    private Fragment createShowFragment(ReadMoreVM.State.Show showState) {
        return ShowContentFragment.create(mViewModel.getShowOrAiringPath());
    }

    private Fragment createAiringFragment(ReadMoreVM.State.Airing airingState) {
        return AiringContentFragment.create(mViewModel.getShowOrAiringPath());
    }

    /**
     * Builds the bundle onCreate expects; create() uses it, and it can also supply arguments where
     * the fragment is instantiated some other way.
     */
    @SuppressWarnings("WeakerAccess")
    public static Bundle createArguments(ObjectPath showOrAiringPath) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(ARGS_KEY_SHOW_OR_AIRING_PATH, showOrAiringPath);
        return bundle;
    }

    @SuppressWarnings("WeakerAccess")
    public static ReadMoreFragment create(ObjectPath showOrAiringPath) {
        final ReadMoreFragment fragment = new ReadMoreFragment();
        fragment.setArguments(createArguments(showOrAiringPath));
        return fragment;
    }
}
