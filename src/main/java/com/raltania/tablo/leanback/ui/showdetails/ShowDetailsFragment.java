/*
 * Base fragment for a show-details screen that swaps its child content by view-model state.
 * Subclasses supply the view model, the Backstack and the ready-state fragment, and the loading,
 * error and deleted states get default fragments. onViewCreated sets a plain background and
 * obtains the view model and Backstack, which onSetupBindings and the dismiss action then rely on.
 * The bindings join the parent's bindings with a subscription that leaves the screen for the Tablo
 * key once the view model reports the show deleted. The error fragment's retry reloads through the
 * view model, and its cancel navigates back.
 */
package com.raltania.tablo.leanback.ui.showdetails;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raltania.rx.observers.safeDisposableCompletableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.EmptyFragment;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Generic ShowDetailsFragment for use with other types of show details fragments.
 */
public abstract class ShowDetailsFragment
        extends StatefulContentFragment<ShowDetailsVM.State> {

    @Nullable
    private Backstack mBackstack;

    @Nullable
    private ShowDetailsVM mViewModel;

    /**
     * Built in onCreate, before mBackstack exists. The lambda reads the field only when it runs,
     * so it sees the Backstack assigned later in onViewCreated as long as it runs after that.
     */
    private VMAction0<Void> mDismissAction;

    protected abstract ShowDetailsVM onCreateViewModel();

    protected abstract Backstack onCreateBackstack();

    protected abstract Fragment onCreateReadyFragment(ShowDetailsVM.State.Ready state);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDismissAction = VMAction0.createFromCompletable(
                () -> NavUtil.goBack(mBackstack)
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setBackgroundView(createBackgroundView(view.getContext()));

        // getViewModel returns null until this line runs. The dismiss action and onGoBack both
        // need mBackstack to be set by the next line.
        mViewModel = onCreateViewModel();
        mBackstack = onCreateBackstack();
    }

    @Nullable
    @Override
    protected StatefulViewModel<ShowDetailsVM.State> getViewModel() {
        return mViewModel;
    }

    @Override
    protected Disposable onSetupBindings(Context context) {
        CompositeDisposable bindings = new CompositeDisposable();

        // Both subscriptions go into one CompositeDisposable, so disposing the returned value ends
        // the parent's bindings and the deletion watch together.
        bindings.add(super.onSetupBindings(context));
        bindings.add(bindDismissOnShowDeleted());

        return bindings;
    }

    /**
     * Dereferences mViewModel without a null check, so it must only run after onViewCreated.
     */
    private Disposable bindDismissOnShowDeleted() {
        return mViewModel.onShowDeleted()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        super.onComplete();

                        onGoBack();
                    }
                });
    }

    /**
     * Pushes a new Tablo key instead of popping the stack. Subclasses can override this to leave
     * differently.
     */
    protected void onGoBack(){
        mBackstack.goTo(TabloKey.create());
    }

    @Override
    protected Fragment onCreateFragment(Context context, ShowDetailsVM.State state) {
        // The checks run in the order loading, error, deleted, ready, and the first predicate that
        // holds picks the fragment. Each cast assumes the matching predicate implies that
        // subclass. A state matching none of them throws.
        if (state.isLoading()) {
            return onCreateLoadingFragment();
        } else if (state.isError()) {
            return onCreateErrorFragment((ShowDetailsVM.State.Error) state);
        } else if (state.isDeleted()) {
            return onCreateDeletedFragment();
        } else if (state.isReady()) {
            return onCreateReadyFragment((ShowDetailsVM.State.Ready) state);
        } else {
            throw new IllegalArgumentException("Unknown State: " + state);
        }
    }

    protected Fragment onCreateLoadingFragment() {
        return LoadingFragmentLeanback.create();
    }

    protected Fragment onCreateErrorFragment(ShowDetailsVM.State.Error errorState) {
        ErrorFragment errorFragment = ErrorFragment.create(
                errorState.getError(),
                mViewModel.getClass().getSimpleName(),
                getString(R.string.common_recovery_title),
                getString(R.string.common_cancel)
        );
        // Both bindings are handed to addDisposable instead of being dropped, which ties their
        // release to this fragment's disposable handling.
        Disposable recoverDisposable = errorFragment.bindRecoverAction0(mViewModel.getReloadAction());
        Disposable cancelDisposable = errorFragment.bindCancelAction0(mDismissAction);

        addDisposable(recoverDisposable);
        addDisposable(cancelDisposable);

        return errorFragment;
    }

    protected Fragment onCreateDeletedFragment() {
        return new EmptyFragment();
    }


    private static View createBackgroundView(Context context) {
        View backgroundView = new View(context);
        backgroundView.setBackgroundColor(ContextCompat.getColor(
                context, R.color.fragment_background_default));
        return backgroundView;
    }
}
