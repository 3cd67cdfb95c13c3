/*
 * Hosts the show-options screen for a show path passed in through the fragment arguments. It
 * builds a ShowOptionsView, subscribes to the ShowOptionsVM state to refresh that view whenever a
 * Ready state arrives, and binds each option button to a view-model action. The five option
 * actions navigate to a ShowOptionSelectKey that pairs the chosen selector class with the ready
 * state's primary show path, while the use-defaults action only runs. All subscriptions share one
 * CompositeDisposable, which is created in onStart and disposed in onStop.
 */
package com.raltania.tablo.leanback.ui.common.options.show;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.show.ShowOptionSelectKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM;
import com.raltania.tablo.viewmodel.common.options.show.select.ShowOptionSelectVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

public final class ShowOptionsContentFragmentLeanback extends LeanbackFragment {

    /**
     * Bundle key for the ObjectPath that createArguments writes and onCreate reads.
     */
    private static final String ARGS_KEY_SHOW_PATH = "ShowOptionsContentFragmentLeanback.ARGS_KEY_SHOW_PATH";

    @Inject
    Backstack mBackstack;

    private ObjectPath mShowPath;
    private ShowOptionsVM mViewModel;
    private CompositeDisposable mDisposable;
    private ShowOptionsView mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so mBackstack is set before the base class runs.
        // The path read from the arguments is passed to the view-model provider together with the
        // ShowOptionsVM class.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);
        mShowPath = (ObjectPath) getParcelableArgument(ARGS_KEY_SHOW_PATH);
        mViewModel = TabloViewModelProviders.of(this).get(ShowOptionsVM.class, mShowPath);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            // Focus is requested on the root view, searching downward, so key input lands inside
            // this screen when it starts.
            view.requestFocus(View.FOCUS_DOWN);
        }
        // Bindings are rebuilt on every start and torn down in onStop, so no subscription outlives
        // the started period; mView already exists here because onCreateView runs before onStart.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDisposable != null) {
            mDisposable.dispose();
            // Clearing the field makes a second onStop without an onStart do nothing.
            mDisposable = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new ShowOptionsView(getActivity());
        return mView;
    }

    private void updateReadyView(ShowOptionsVM.State baseState) {
        // The cast holds only because bindShowOptionsState checks isReady before calling this.
        ShowOptionsVM.State.Ready state = (ShowOptionsVM.State.Ready) baseState;
        mView.updateViewData(state.getViewData());
    }

    private CompositeDisposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindShowOptionsState());
        disposable.add(bindRecordOptionClick());
        disposable.add(bindKeepOptionClick());
        disposable.add(bindChannelOptionClick());
        disposable.add(bindStartOptionClick());
        disposable.add(bindStopOptionClick());
        disposable.add(bindUseDefaultOptionClick());
        return disposable;
    }

    /**
     * Non-ready states are ignored, so the view keeps its last ready data until a new Ready state
     * arrives.
     */
    private Disposable bindShowOptionsState() {
        return mViewModel.getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ShowOptionsVM.State>() {
                    @Override
                    public void onNext(ShowOptionsVM.State state) {
                        if (state.isReady()) {
                            updateReadyView(state);
                        }
                    }
                });
    }

    /**
     * Each of the five select bindings passes its view-model action to the view with the same
     * handler, which turns that action's output into navigation.
     */
    private Disposable bindRecordOptionClick() {
        return mView.bindRecordButton(mViewModel.getSelectScheduleAction(), (action) -> {
            return executeSelectOptionAction(action);
        });
    }

    private Disposable bindKeepOptionClick() {
        return mView.bindKeepButton(mViewModel.getSelectKeepConfigAction(), (action) -> {
            return executeSelectOptionAction(action);
        });
    }

    private Disposable bindChannelOptionClick() {
        return mView.bindChannelButton(mViewModel.getSelectChannelAction(), (action) -> {
            return executeSelectOptionAction(action);
        });
    }

    private Disposable bindStartOptionClick() {
        return mView.bindStartButton(mViewModel.getSelectStartOffsetAction(), (action) -> {
            return executeSelectOptionAction(action);
        });
    }

    private Disposable bindStopOptionClick() {
        return mView.bindStopButton(mViewModel.getSelectEndOffsetAction(), (action) -> {
            return executeSelectOptionAction(action);
        });
    }

    private Disposable executeSelectOptionAction(VMAction0<Class<? extends ShowOptionSelectVM>> action) {
        // This stream is only built here; each emission of the action subscribes to it afresh
        // through switchMap and take(1).
        Observable<ObjectPath> showPath = mViewModel.getState()
                .filter(ShowOptionsVM.State::isReady)
                .cast(ShowOptionsVM.State.Ready.class)
                .map(ShowOptionsVM.State.Ready::getPrimaryShowPath);

        // For example, when the keep action emits a selector class C, switchMap waits for the
        // first Ready state, takes its primary show path P and emits ShowOptionSelectKey(P, C). A
        // new emission from the action drops any wait still pending from the previous one.
        return action.execute()
                .switchMap((selectedClass) -> {
                    return showPath.take(1).map((primaryShowPath) -> {
                        return new ShowOptionSelectKey(primaryShowPath, selectedClass);
                    });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ShowOptionSelectKey>() {
                    // goTo runs on the main thread because observeOn comes before this subscriber.
                    @Override
                    public void onNext(ShowOptionSelectKey key) {
                        mBackstack.goTo(key);
                    }
                });
    }

    private Disposable bindUseDefaultOptionClick() {
        return mView.bindUseDefaultButton(mViewModel.getUseDefaultsAction(), (action) -> {
            // Only the view model applies the defaults; the result is consumed here without any
            // navigation.
            return action.execute()
                    .subscribeWith(new defaultSafeDisposableObserver<>());
        });
    }

    /**
     * create uses this bundle, and onCreate casts the stored parcelable back to ObjectPath.
     */
    public static Bundle createArguments(ObjectPath showPath) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_SHOW_PATH, showPath);
        return args;
    }

    public static ShowOptionsContentFragmentLeanback create(ObjectPath showPath) {
        ShowOptionsContentFragmentLeanback fragment = new ShowOptionsContentFragmentLeanback();
        fragment.setArguments(createArguments(showPath));
        return fragment;
    }
}
