/*
 * Shows the choices for one airing option in an OptionSelectView and applies the one the user
 * clicks. onCreate reads the view model class and airing path from the arguments and looks up the
 * view model. onStart subscribes to its Ready states and pushes each view data onto the view, and
 * onStop disposes that subscription. Each unselected option row is bound to the view model's
 * update action. After a successful update the view model is asked whether to dismiss, and a true
 * answer navigates back on the injected Backstack.
 */
package com.raltania.tablo.leanback.ui.common.options.airing.select;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.options.common.optionlist.OptionAdapter;
import com.raltania.tablo.leanback.ui.common.options.common.optionlist.select.OptionSelectView;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.options.airing.select.AiringOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import javax.inject.Inject;

public final class AiringOptionSelectContentFragment extends LeanbackFragment {

    /**
     * These key strings match those in AiringOptionSelectFragment, so the parent can pass its own
     * path and class straight to create.
     */
    private static final String ARG_KEY_AIRING_PATH = "com.raltania.tablo.leanback.ui.common.options.airing.AIRING_PATH";

    private static final String ARG_KEY_OPTION_VM = "com.raltania.tablo.leanback.ui.common.options.airing.OPTION_VM";

    /**
     * Filled by the generated members injector, called from LeanbackInjection in onCreate.
     */
    @Inject
    Backstack mBackstack;

    private OptionSelectView mView;

    private AiringOptionSelectVM mViewModel;

    /**
     * Holds the bindings from setupBindings; it is non-null only between onStart and onStop.
     */
    private Disposable mDisposable;

    public AiringOptionSelectContentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so mBackstack is already set when the base class's
        // onCreate runs.
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        // The view model type comes from the arguments at runtime, so this one fragment serves any
        // AiringOptionSelectVM subclass.
        Class<? extends AiringOptionSelectVM> viewModelClass = getSerializableArgument(ARG_KEY_OPTION_VM);
        ObjectPath objectPath = getParcelableArgument(ARG_KEY_AIRING_PATH);
        mViewModel = TabloViewModelProviders.of(this).get(viewModelClass, objectPath);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        mView = new OptionSelectView(context);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter calls this once for each bound row. An option that is already selected gets
        // an empty CompositeDisposable, so clicking it does nothing and disposing it has no
        // effect.
        mView.setActionDelegate(new OptionAdapter.ActionDelegate() {
            @Override
            public Disposable onBindOptionAction(View v, final OptionSelectViewData.Option option) {
                if (option.isSelected()) {
                    return new CompositeDisposable();
                }

                VMAction1<OptionSelectViewData.Option, Void> action = mViewModel.getUpdateOptionAction();

                // The chain runs the update and drops its emissions, then asks whether to dismiss.
                // A true answer runs NavUtil.goBack and false simply completes. onErrorComplete
                // swallows a failure at any step, so a failed update leaves the screen open
                // without navigating.
                return VMActions.bindClick(action, v, new Function<VMAction1<OptionSelectViewData.Option, Void>, Disposable>() {
                    @Override
                    public Disposable apply(VMAction1<OptionSelectViewData.Option, Void> action) {
                        return action
                                .execute(option)
                                .ignoreElements()
                                .andThen(
                                        mViewModel
                                                .requestShouldDismissOnSuccessfulUpdate(option)
                                                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                                                    @Override
                                                    public CompletableSource apply(Boolean dismiss) {
                                                        if (dismiss) {
                                                            return NavUtil.goBack(mBackstack);
                                                        }

                                                        return Completable.complete();
                                                    }
                                                })
                                )
                                .onErrorComplete()
                                .subscribeWith(new defaultSafeDisposableCompletableObserver());
                    }
                });

            }

        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // The bindings are rebuilt on each start to pair with the dispose in onStop.
        mDisposable = setupBindings();

        // Focus is requested only when the view has none, so a row that already holds focus keeps
        // it.
        if (!mView.hasFocus()) {
            mView.requestFocus();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the field after disposing keeps a second onStop from disposing twice.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

    }

    /**
     * Currently holds only the view-data binding; the composite lets more bindings share the
     * single dispose in onStop.
     */
    private Disposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindViewData());

        return disposable;
    }

    /**
     * Loading and Error states are dropped here. The cast follows the isReady filter, and results
     * are moved to the main thread because they update views.
     */
    private Disposable bindViewData() {
        return mViewModel
                .getState()
                .filter(AiringOptionSelectVM.State::isReady)
                .cast(AiringOptionSelectVM.State.Ready.class)
                .map(AiringOptionSelectVM.State.Ready::getViewData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<OptionSelectViewData>() {
                    @Override
                    public void onNext(OptionSelectViewData viewData) {
                        applyViewData(viewData);
                    }
                })
                ;
    }

    /**
     * The background image URL comes from the same view data as the list, so both update together
     * on each Ready emission.
     */
    private void applyViewData(OptionSelectViewData viewData) {
        mView.setViewData(viewData);

        mView.setBackgroundImage(viewData.getBackgroundImageURL());
    }

    /**
     * Writes both keys that onCreate reads back; a bundle missing either would leave onCreate
     * without a view model class or path.
     */
    public static Bundle createArguments(ObjectPath airingPath, Class<? extends AiringOptionSelectVM> optionVM) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_KEY_AIRING_PATH, airingPath);
        bundle.putSerializable(ARG_KEY_OPTION_VM, optionVM);

        return bundle;
    }

    public static AiringOptionSelectContentFragment create(ObjectPath airingPath, Class<? extends AiringOptionSelectVM> optionVM) {
        AiringOptionSelectContentFragment fragment = new AiringOptionSelectContentFragment();
        fragment.setArguments(createArguments(airingPath, optionVM));

        return fragment;
    }

}
