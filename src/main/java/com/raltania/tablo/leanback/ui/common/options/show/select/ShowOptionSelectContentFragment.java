/*
 * Shows a show's selectable options once the view model is ready, and turns a click on an
 * unselected option into an update that first passes an optional confirmation dialog. onCreate
 * reads the show path and view model class from the arguments and resolves the view model.
 * ShowOptionSelectFragment builds this fragment with the same two values, so both can resolve the
 * view model for that show. onViewCreated wires each option row's click. onStart and onStop bind
 * and release the ready-state stream that pushes the option list and background image into the
 * OptionSelectView. After an update, the view model decides whether the screen navigates back.
 */
package com.raltania.tablo.leanback.ui.common.options.show.select;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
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
import com.raltania.tablo.ui.util.DialogUtil;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;
import com.raltania.tablo.viewmodel.common.options.show.select.ShowOptionSelectVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;

import javax.inject.Inject;

final public class ShowOptionSelectContentFragment extends LeanbackFragment
{
    /**
     * Bundle keys for the two arguments. createArguments writes them and onCreate reads them back
     * under the same keys.
     */
    private static final String ARGS_KEY_SHOW_PATH = "ShowOptionSelectContentFragment.ARGS_KEY_SHOW_PATH";
    private static final String ARGS_KEY_OPTION_SELECT_VM_CLASS =
            "ShowOptionSelectContentFragment.ARGS_KEY_OPTION_SELECT_VM_CLASS";

    /**
     * The path goes in as a Parcelable and the view model class as a Serializable (java.lang.Class
     * implements Serializable), matching how onCreate reads them back.
     */
    public static Bundle createArguments(
            final @NonNull ObjectPath showPath,
            final @NonNull Class<? extends ShowOptionSelectVM> optionSelectVMClass
    )
    {
        final Bundle args = new Bundle();

        args.putParcelable(ARGS_KEY_SHOW_PATH, showPath);
        args.putSerializable(ARGS_KEY_OPTION_SELECT_VM_CLASS, optionSelectVMClass);

        return args;
    }

    /**
     * Android recreates fragments through the no-argument constructor and restores their
     * arguments, so the path and view model class travel in the bundle rather than in fields.
     */
    public static ShowOptionSelectContentFragment create(
            final @NonNull ObjectPath showPath,
            final @NonNull Class<? extends ShowOptionSelectVM> optionSelectVMClass
    )
    {
        final ShowOptionSelectContentFragment fragment = new ShowOptionSelectContentFragment();

        fragment.setArguments(createArguments(showPath, optionSelectVMClass));

        return fragment;
    }

    /**
     * Assigned in onCreateView and used by onViewCreated and applyViewData, so it is only usable
     * while the view exists.
     */
    @NonNull
    private OptionSelectView mView;

    /**
     * Holds the bindings made in onStart; it is null while the fragment is stopped.
     */
    @Nullable
    private Disposable mDisposable;

    /**
     * Set by injection at the start of onCreate, and used to navigate back after a successful
     * update when the view model asks for it.
     */
    @Inject
    Backstack mBackstack;

    /**
     * Resolved in onCreate, before any view callback reads it.
     */
    @NonNull
    private ShowOptionSelectVM mViewModel;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Injection runs first, so mBackstack is set before anything later in onCreate or in the
        // following lifecycle callbacks.
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        final ObjectPath showPath;

        showPath = (ObjectPath) this.getParcelableArgument(ARGS_KEY_SHOW_PATH);

        final Class<? extends ShowOptionSelectVM> optionSelectVMClass;

        optionSelectVMClass =
                (Class<? extends ShowOptionSelectVM>) this.getSerializableArgument(ARGS_KEY_OPTION_SELECT_VM_CLASS);

        // The class comes from the arguments, so one fragment can host any ShowOptionSelectVM
        // subclass, keyed together with the show path.
        mViewModel = TabloViewModelProviders
                .of(this)
                .get(optionSelectVMClass, showPath);
    }

    @NonNull
    @Override
    public View onCreateView(
            final @NonNull LayoutInflater inflater,
            final @Nullable ViewGroup container,
            final @Nullable Bundle savedInstanceState
    )
    {
        // Keeps the view so onViewCreated and applyViewData can reach it without casting.
        return mView = new OptionSelectView(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext();

        // For each option with its row view, the delegate sets up click handling and returns a
        // Disposable for it.
        mView.setActionDelegate(new OptionAdapter.ActionDelegate()
        {
            @NonNull
            @Override
            public Disposable onBindOptionAction(
                    @NonNull final View view,
                    @NonNull final OptionSelectViewData.Option option
            )
            {
                // An already selected option gets no click handling. An empty CompositeDisposable
                // is returned so the caller still has something to dispose.
                if (option.isSelected())
                {
                    return new CompositeDisposable();
                }

                // Ask the user to confirm only when the view model supplies confirmation details
                final Observable<Boolean> userConfirmation = mViewModel
                        .getConfirmationDetailsForOption(option)
                        .toObservable()
                        .switchMap(details ->
                        {
                            // No details means no dialog: emitting true lets the update run
                            // immediately.
                            if (details.isPresent() == false)
                            {
                                return Observable.just(true);
                            }

                            final ShowOptionSelectVM.ActionConfirmationDetails confirmationDetails =
                                    details.get();

                            // The dialog's answer becomes the Boolean that decides whether the
                            // update runs. Title and message are localized against the view's
                            // context.
                            return DialogUtil.requestConfirmation(
                                    context,
                                    confirmationDetails.getTitle().getLocalizedString(context),
                                    confirmationDetails.getMessage().getLocalizedString(context)
                            ).toObservable();
                        });

                // bindClick ties the view model's update action to the row view. The function
                // below receives that action and returns the subscription for the work it starts.
                return VMActions.bindClick(
                        mViewModel.getUpdateOptionAction(),
                        view,
                        new Function<VMAction1<OptionSelectViewData.Option, Void>, Disposable>()
                        {
                            @Override
                            public Disposable apply(
                                    @NonNull final VMAction1<OptionSelectViewData.Option, Void>
                                    updateOptionAction
                            )
                            {
                                // take(1) uses only the first confirmation answer. True executes
                                // the update for this option, and false yields an empty observable
                                // that completes without executing it.
                                final Observable<Object> updateAction =
                                        userConfirmation.take(1).switchMap(confirmed ->
                                        {
                                            if (confirmed)
                                            {
                                                return updateOptionAction.execute(option);
                                            }

                                            return Observable.empty();
                                        });

                                final defaultSafeDisposableCompletableObserver actionObserver;

                                // ignoreElements drops the update's results and completes once the
                                // update path, or the declined path, completes. Only then does
                                // andThen ask the view model whether to dismiss. onErrorComplete
                                // turns any error from the confirmation, update or navigation into
                                // plain completion, so the observer below never receives an error.
                                actionObserver = updateAction
                                        .ignoreElements()
                                        .andThen(
                                                mViewModel
                                                        .requestShouldDismissOnSuccessfulUpdate(
                                                                option
                                                        ).toObservable()
                                                        .switchMapCompletable(shouldDismiss -> {
                                                            // True pops this screen through NavUtil.goBack on
                                                            // the injected backstack; false completes and leaves
                                                            // the list on screen.
                                                            if (shouldDismiss)
                                                            {
                                                                return NavUtil
                                                                        .goBack(mBackstack);
                                                            }
                                                            else
                                                            {
                                                                return Completable.complete();
                                                            }
                                                        })
                                        )
                                        .onErrorComplete()
                                        .subscribeWith(new defaultSafeDisposableCompletableObserver());

                                // The observer is also the Disposable, so disposing it cancels a
                                // confirmation or update still in flight.
                                return actionObserver;
                            }
                        }
                );
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Bindings live from onStart to onStop, so state changes reach the view only while the
        // fragment is started.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Clearing the field after disposing keeps the rule that it is null while stopped.
        if (mDisposable != null)
        {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private Disposable setupBindings()
    {
        // A single CompositeDisposable lets onStop release every binding through one handle.
        final CompositeDisposable compositeDisposable = new CompositeDisposable();

        compositeDisposable.add(bindViewData());

        return compositeDisposable;
    }

    private Disposable bindViewData()
    {
        final Observable<OptionSelectViewData> viewDataObservable;

        // Only Ready states carry view data, so loading and error states are filtered out here.
        // The cast relies on isReady being true only for State.Ready instances.
        viewDataObservable = mViewModel
                .getState()
                .filter(ShowOptionSelectVM.State::isReady)
                .cast(ShowOptionSelectVM.State.Ready.class)
                .map(ShowOptionSelectVM.State.Ready::getViewData);

        final Observable<Optional<URL>> backgroundImageURLObservable;

        backgroundImageURLObservable = mViewModel
                .getState()
                .filter(ShowOptionSelectVM.State::isReady)
                .cast(ShowOptionSelectVM.State.Ready.class)
                .map(state -> state.getViewData().getBackgroundImageURL());

        final Observable<ViewData> combinedObservable;

        // combineLatest emits nothing until both streams have emitted, then pairs the latest
        // option data with the latest background URL in a ViewData.
        combinedObservable =
                Observable.combineLatest(
                        viewDataObservable,
                        backgroundImageURLObservable,
                        ViewData::new
                );

        // Results are moved to the main thread because the view methods in applyViewData touch UI
        // objects.
        return combinedObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ViewData>()
                {
                    @Override
                    public void onNext(@NonNull final ViewData viewData)
                    {
                        applyViewData(viewData.getOptionSelectViewData(),
                                viewData.getBackgroundImageURL());
                    }
                });
    }

    private void applyViewData(
            final @NonNull OptionSelectViewData viewData,
            final @NonNull Optional<URL> backgroundImageURL
    )
    {
        // The options are set before the background image. An absent Optional is passed through to
        // the view as is.
        mView.setViewData(viewData);
        mView.setBackgroundImage(backgroundImageURL);
    }

    /**
     * Immutable pair that carries the option data and the background URL through combineLatest to
     * applyViewData.
     */
    private static final class ViewData
    {
        @NonNull
        private final OptionSelectViewData mOptionSelectViewData;
        @NonNull
        private final Optional<URL> mBackgroundImageURL;

        public ViewData(
                final @NonNull OptionSelectViewData optionSelectViewData,
                final @NonNull Optional<URL> backgroundImageURL
        )
        {
            mOptionSelectViewData = optionSelectViewData;
            mBackgroundImageURL = backgroundImageURL;
        }

        @NonNull
        public OptionSelectViewData getOptionSelectViewData()
        {
            return mOptionSelectViewData;
        }

        @NonNull
        public Optional<URL> getBackgroundImageURL()
        {
            return mBackgroundImageURL;
        }
    }
}
