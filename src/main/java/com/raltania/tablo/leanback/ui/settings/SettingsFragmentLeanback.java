/*
 * Acts as the Settings entry of the menu and swaps its child fragment to match the SettingsVM
 * state. Each start subscribes to the state stream and calls load, and both disposables share one
 * lifetime that ends in onStop. States are filtered by class, moved to the main thread and mapped
 * to a loading, error or content fragment. Each fragment is then handed to the base class's
 * content endpoint, and the overwrite mode set in onCreate governs how the endpoint swaps it.
 */
package com.raltania.tablo.leanback.ui.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.distinctUntilChangedClass;
import com.raltania.rx.transformers.log;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

@ViewModelScope(scopes = SettingsVM.class)
public final class SettingsFragmentLeanback
        extends ContentFragmentLeanback
        implements MenuContentFragment {

    private SettingsVM mViewModel;
    private Disposable mDisposable;

    public SettingsFragmentLeanback() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This sets how fragments passed to getContentEndpoint replace the one already shown, and
        // it is set before any binding exists.
        setContentOverwriteBehaviour(OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);

        mViewModel = TabloViewModelProviders.of(this)
                .get(SettingsVM.class);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any earlier binding is disposed first, so two state subscriptions or loads never run at
        // the same time.
        if (mDisposable != null) {
            mDisposable.dispose();
        }

        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private Disposable setupBindings() {
        final CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(bindViewState());
        // Every onStart starts a new load, and its disposable sits in the same composite, so
        // onStop also cancels a load still in flight.
        disposables.add(mViewModel.load());
        return disposables;
    }

    private Disposable bindViewState() {
        return mViewModel.subscribeState()
                .compose(new distinctUntilChangedClass<>())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::createFragmentForState)
                .compose(new log<>("bindViewState"))
                .subscribeWith(new safeDisposableObserver<Fragment>() {
                    @Override
                    public void onNext(Fragment state) {
                        super.onNext(state);
                        // The content endpoint from ContentFragmentLeanback takes each new child
                        // fragment for display.
                        getContentEndpoint().accept(state);
                    }
                });
    }

    /**
     * The state's subclass picks the fragment. Any other subclass throws inside the map step, so
     * the state stream ends with an error instead of showing content.
     */
    private Fragment createFragmentForState(SettingsVM.State state) {
        if (state instanceof SettingsVM.State.Loading) {
            return createLoadingState();
        } else if (state instanceof SettingsVM.State.Error) {
            return createErrorState((SettingsVM.State.Error) state);
        } else if (state instanceof SettingsVM.State.Ready) {
            return createReadyState((SettingsVM.State.Ready) state);
        }

        throw new IllegalArgumentException("Unknown SettingsVM.State: " + state);
    }

    private Fragment createLoadingState() {
        return LoadingFragmentLeanback.create();
    }

    private Fragment createErrorState(SettingsVM.State.Error state) {
        // The error fragment gets the error, the view model's simple class name and the recovery
        // title string. The view model's reload action is then bound as its recovery, so
        // recovering asks the same view model to load again.
        final ErrorFragment error = ErrorFragment.create(state.getError(),
                mViewModel.getClass().getSimpleName(),
                getString(R.string.common_recovery_title));
        error.bindRecoverAction0(mViewModel.getReloadAction());
        return error;
    }

    private Fragment createReadyState(SettingsVM.State.Ready state) {
        // The Ready state is not passed on: the content fragment subscribes to SettingsVM itself
        // and takes the view data from there.
        return SettingsContentFragmentLeanback.create();
    }

    @Override
    public String getMenuTag() {
        // Returns the fixed tag "Settings" for this menu content.
        return "Settings";
    }

}
