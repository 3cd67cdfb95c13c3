/*
 * Shows the settings content once the settings data is ready. onCreate fetches SettingsVM and
 * onCreateView builds a SettingsFragmentView, which must both happen before onStart. onStart then
 * subscribes to the view model's state stream and passes each Ready state's SettingsViewData to
 * that view. onStop disposes the subscription, so the view is updated only between start and stop.
 */
package com.raltania.tablo.leanback.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.log;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsViewData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public final class SettingsContentFragmentLeanback extends LeanbackFragment {

    private SettingsFragmentView mView;
    private SettingsVM mViewModel;
    private Disposable mDisposable;

    public SettingsContentFragmentLeanback() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindViewData reads this field, so it has to be set here, before the first onStart.
        mViewModel = TabloViewModelProviders.of(this)
                .get(SettingsVM.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code from the inflater's context, not inflated into the container;
        // it is kept because onNext writes to it on every emission.
        mView = new SettingsFragmentView(inflater.getContext());
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start makes a new subscription, and onStop disposes it.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The field is cleared after disposing, so a second stop without a new start does nothing.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private Disposable setupBindings() {
        // A composite lets more bindings be added here and still be torn down with the single
        // dispose call in onStop.
        final CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(bindViewData());
        return disposables;
    }

    private Disposable bindViewData() {
        // Loading and Error states are dropped, and only the view data of Ready states goes on. It
        // is moved to the main thread before the observer touches views.
        return mViewModel.subscribeState()
                .filter(state -> state instanceof SettingsVM.State.Ready)
                .cast(SettingsVM.State.Ready.class)
                .map(SettingsVM.State.Ready::getSettingsViewData)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(new log<>("bindViewData"))
                .subscribeWith(new safeDisposableObserver<SettingsViewData>() {

                    @Override
                    public void onNext(SettingsViewData viewData) {
                        viewData.getSections();
                        // This runs on the main thread because of observeOn above, and mView
                        // already exists because onCreateView runs before onStart.
                        mView.setViewData(viewData);
                    }

                });
    }

    // region Creation

    public static SettingsContentFragmentLeanback create() {
        // The instance takes no arguments; its data comes from the view model subscription, not
        // from the fragment's bundle.
        return new SettingsContentFragmentLeanback();
    }

    // endregion Creation

}
