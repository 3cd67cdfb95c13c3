/*
 * Shows the content of an airing's recording options once the view model is ready, and routes the
 * view's buttons to view-model actions. onCreate takes the airing path from the fragment arguments
 * and uses it to get the AiringOptionsVM. onCreateView builds the AiringOptionsView. onStart
 * subscribes the state stream and the three button bindings into one CompositeDisposable, which
 * onStop disposes. A ready state refreshes the view, a deleted state pops the back stack, and the
 * start and end buttons open a selection screen for the chosen offset.
 */
package com.raltania.tablo.leanback.ui.common.options.airing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.airing.AiringOptionSelectKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsVM;
import com.raltania.tablo.viewmodel.common.options.airing.select.AiringOptionSelectVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import javax.inject.Inject;

/**
 * This wraps {@link AiringOptionsView}'s bindings and fits it into LeanBack.
 */
public final class AiringOptionsContentFragmentLeanback extends LeanbackFragment {

    /**
     * Argument key for the airing ObjectPath. It differs from the key used by
     * AiringOptionsFragmentLeanback, so each class must build its own arguments.
     */
    private static final String ARG_KEY_AIRING_PATH = "com.raltania.tablo.leanback.ui.common.options.airing.AIRING_PATH";

    @Inject
    Backstack mBackstack;

    private AiringOptionsVM mViewModel;
    /**
     * Holds the subscriptions made in onStart. It is null before the first start and after each
     * stop.
     */
    private CompositeDisposable mDisposable;

    private AiringOptionsView mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so mBackstack is already set when the base class's
        // onCreate runs.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        ObjectPath path = (ObjectPath) getParcelableArgument(ARG_KEY_AIRING_PATH);
        // The view model is requested by its class together with the airing path read from the
        // arguments.
        mViewModel = TabloViewModelProviders.of(this).get(AiringOptionsVM.class, path);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The bindings use mView, so they rely on onCreateView having run before onStart, which
        // the fragment lifecycle ensures.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The field is read into a local, disposed, then cleared. A repeated stop therefore does
        // nothing, and the next start builds a fresh set of subscriptions.
        final CompositeDisposable disposable = mDisposable;
        if (disposable != null) {
            disposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new AiringOptionsView(getActivity());
        return mView;
    }

    /**
     * Only called for states whose isReady() is true, which is what makes the cast to Ready hold.
     */
    private void updateReadyView(AiringOptionsVM.State state) {
        AiringOptionsVM.State.Ready readyState = (AiringOptionsVM.State.Ready) state;
        mView.updateViewData(readyState.getViewData());
    }

    private CompositeDisposable setupBindings() {
        final CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindShowOptionsState());
        disposable.add(bindStartOptionClick());
        disposable.add(bindStopOptionClick());
        disposable.add(bindUseDefaultOptionClick());

        return disposable;
    }

    /**
     * States are observed on the main thread because they update the view or navigate. States that
     * are neither ready nor deleted, such as loading or error, are ignored here.
     */
    private Disposable bindShowOptionsState() {
        return mViewModel.getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<AiringOptionsVM.State>() {
                    @Override
                    public void onNext(AiringOptionsVM.State state) {
                        if (state.isReady()) {
                            updateReadyView(state);
                        } else if (state.isDeleted()) {
                            // The airing was deleted, go back to the previous screen.
                            mBackstack.goBack();
                        }
                    }
                });
    }

    /**
     * The view receives the start-offset action together with a function that turns that action
     * into a running subscription.
     */
    private Disposable bindStartOptionClick() {
        return mView.bindStartButton(mViewModel.getSelectStartOffsetAction(),
            new Function<VMAction0<Class<? extends AiringOptionSelectVM>>, Disposable>() {
                @Override
                public Disposable apply(VMAction0<Class<? extends AiringOptionSelectVM>> action) {
                    return executeSelectOptionAction(action);
                }
            });
    }

    private Disposable bindStopOptionClick() {
        return mView.bindStopButton(mViewModel.getSelectEndOffsetAction(),
                new Function<VMAction0<Class<? extends AiringOptionSelectVM>>, Disposable>() {
                    @Override
                    public Disposable apply(VMAction0<Class<? extends AiringOptionSelectVM>> action) {
                        return executeSelectOptionAction(action);
                    }
                });
    }

    /**
     * Runs a select action. For each view model class the action emits, it pushes an
     * AiringOptionSelectKey built from the guide airing path and that class. The start and stop
     * buttons share this method; the action they pass in decides which offset the selection screen
     * edits.
     */
    private Disposable executeSelectOptionAction(VMAction0<Class<? extends AiringOptionSelectVM>> action) {
        return action.execute()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Class<? extends AiringOptionSelectVM>>() {
                    @Override
                    public void onNext(Class<? extends AiringOptionSelectVM> viewModelClass) {
                        mBackstack.goTo(
                                new AiringOptionSelectKey(mViewModel.getGuideAiringPath(), viewModelClass));
                    }
                });
    }

    /**
     * The use-defaults action carries no value, so it is subscribed with a default observer and is
     * not moved to the main thread.
     */
    private Disposable bindUseDefaultOptionClick() {
        return mView.bindUseDefaultButton(mViewModel.getUseDefaultsAction(),
                new Function<VMAction0<Void>, Disposable>() {
                    @Override
                    public Disposable apply(VMAction0<Void> action) {
                        return action.execute().subscribeWith(new defaultSafeDisposableObserver<>());
                    }
                });
    }

    /**
     * Puts the airing path under this class's argument key; onCreate reads it back and casts it to
     * ObjectPath.
     */
    public static Bundle createArguments(ObjectPath airingPath) {
        Bundle args = new Bundle();

        args.putParcelable(ARG_KEY_AIRING_PATH, airingPath);

        return args;
    }

    /**
     * Creating the fragment through this method guarantees that the argument onCreate reads is
     * present.
     */
    public static AiringOptionsContentFragmentLeanback create(ObjectPath airingPath) {
        AiringOptionsContentFragmentLeanback fragment = new AiringOptionsContentFragmentLeanback();

        Bundle args = createArguments(airingPath);
        fragment.setArguments(args);

        return fragment;
    }
}
