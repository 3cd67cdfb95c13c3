package com.raltania.tablo.leanback.ui.tablomanagement;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.paywall.PaywallContentFragmentLeanback;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

/**
 * Controller for the Tablo management container.
 * Switches the shown content fragment according to the view model state.
 * This is the leanback version for TVs.
 */
public final class TabloManagerFragmentLeanback extends ContentFragmentLeanback
{
    @Inject
    TabloManagerViewModel mViewModel;

    private CompositeDisposable mDisposable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Injection runs before super.onCreate so mViewModel is set before any base-class code
        // that may run during creation can reach it.
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);
    }

    /**
     * Subscribes to view state changes and triggers a rescan when needed
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Bindings are made on every resume and torn down in onPause, so state updates reach the
        // fragment only while it is in the foreground.
        mDisposable = setupBindings();

        //Only trigger rescan when the tablo list is not already the content fragment.
        if(!(getContentFragment() instanceof TabloManagerContentFragmentLeanback))
        {
            // A rescan on every resume would replace a list already on screen with the loading
            // pane; the check skips it when the list fragment is current.
            mViewModel.triggerRescan();
        }
    }

    @Override
    public void onPause()
    {
        // Guards against onPause running without a matching onResume binding, and the null reset
        // keeps a later pause from disposing twice.
        if (mDisposable != null)
        {
            mDisposable.dispose();
            mDisposable = null;
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.fragment_background_default));
    }

    // Bindings
    private CompositeDisposable setupBindings()
    {
        CompositeDisposable disposable = new CompositeDisposable();

        // bind view model state to fragment state
        disposable.add(bindViewState());

        return disposable;
    }

    /**
     * Binds Fragment to view state changes
     */
    private Disposable bindViewState()
    {
        // Each emitted state replaces the content fragment; observeOn moves the swap to the main
        // thread, since fragment transactions must run there.
        return mViewModel.getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<TabloManagerViewModel.State>()
                {
                    @Override
                    public void onNext(@NonNull TabloManagerViewModel.State state)
                    {
                        getContentEndpoint().accept(createFragmentForState(state));
                    }
                });
    }

    /**
     * Will create an applicable fragment to be shown for a given state of the Application
     * @param state of the application
     * @return Fragment shown for current state
     */
    private Fragment createFragmentForState(TabloManagerViewModel.State state)
     {
        // The checks run in this order and the first match wins, so a state reporting more than
        // one flag shows the earlier pane.
        if (state.isScanning()){
            return loadingViewState();
        } else if (state.isTabloList()){
            return tabloListViewState();
        } else if (state.isError()){
            return errorViewState(((TabloManagerViewModel.State.Error)state).getError());
        } else if (state.isNoTabloFound()){
            // This cast is never used; the empty pane takes no data from the state.
            TabloManagerViewModel.State.NoTabloFound noTabloFoundState = (TabloManagerViewModel.State.NoTabloFound) state;
            return emptyListViewState();
        }
        else{
            // Any new State subtype must get a branch here, or the first emission of it throws
            // from onNext.
            throw new IllegalStateException("Unknown TabloManagerViewModel.State: " + state);
        }
    }

    /**
     * Will create the applicable Pane when the Fragment is in a loading state
     *
     * @return loading fragment
     */
    private Fragment loadingViewState()
    {
        // Local-server builds show the HDMI wording while searching; all other builds show the
        // generic text.
        int titleRes = VariantConfig.getResolutionBehaviour().isLocalServer() ?
                R.string.searching_for_tablo_hdmi :
                R.string.searching_for_tablo;

        return LoadingFragmentLeanback.create(LocalizedString.of(getActivity(), titleRes), true);
    }

    /**
     * Will display the list of Tablos
     *
     * @return tablo list fragment
     */
    private Fragment tabloListViewState()
    {
        return new TabloManagerContentFragmentLeanback();
    }

    /**
     * Will display a PaywallContent Pane when there is no Tablo
     *
     * @return paywall content fragment
     */
    private Fragment emptyListViewState()
    {

        return new PaywallContentFragmentLeanback();
    }

    /**
     * Error fragment
     * @param error which triggered error state transition
     * @return ErrorFragment instance
     */
    private Fragment errorViewState(UserException error)
    {
        String recoverText = getString(R.string.common_recovery_title);
        String cancelText = getString(R.string.common_cancel);

        // The view model's simple class name is passed along with the error as its source label.
        ErrorFragment errFrag = ErrorFragment.create(error, mViewModel.getClass().getSimpleName(), recoverText, cancelText);

        // Recovery runs the rescan action; onErrorComplete swallows a failed rescan so the
        // subscription ends quietly instead of reaching the error path.
        errFrag.bindRecover(mViewModel.getRescanAction(),
                (action) -> action.execute()
                        .onErrorComplete()
                        .subscribeWith(new defaultSafeDisposableObserver()));

        // Cancel wraps finishing the activity in a Completable so it fits the same action binding
        // as recovery; the finish runs on the main thread when subscribed.
        errFrag.bindCancel(VMAction0.createFromCompletable(() -> Completable
                .fromRunnable(() -> getActivity().finish())
                .subscribeOn(AndroidSchedulers.mainThread())), //action to execute on subscribing
                (action) -> action.execute()
                        .onErrorComplete()
                        .subscribeWith(new defaultSafeDisposableObserver())  //will subscribe to the returned Completable
        );

        return errFrag;

    }
}
