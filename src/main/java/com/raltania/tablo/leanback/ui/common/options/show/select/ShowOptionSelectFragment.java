/*
 * Hosts the show option selection screen: it owns the view model and swaps its child content to
 * match the view model's state. onCreate injects the backstack, sets the overwrite behaviour,
 * reads the show path and view model class from the arguments and resolves the view model.
 * onCreateFragment maps each state to a child: a loading fragment, an error fragment with reload
 * and go-back actions, or a ShowOptionSelectContentFragment. That content fragment is built with
 * the same path and class, so it can resolve the view model for the same show.
 */
package com.raltania.tablo.leanback.ui.common.options.show.select;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.options.show.select.ShowOptionSelectVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

@ViewModelScope(
        scopes =
                {
                        ShowOptionSelectVM.class
                })
final public class ShowOptionSelectFragment
        extends StatefulContentFragment<ShowOptionSelectVM.State>
{
    // Kept from the arguments so onCreateFragment can pass them to the content fragment.
    @Nullable
    private ObjectPath mShowPath;

    @Nullable
    private Class<? extends ShowOptionSelectVM> mOptionSelectVMClass;

    private static final String ARGS_KEY_SHOW_PATH = "ShowOptionSelectFragment.ARGS_KEY_SHOW_PATH";

    private static final String ARGS_KEY_OPTION_SELECT_VM_CLASS =
            "ShowOptionSelectFragment.ARGS_KEY_OPTION_SELECT_VM_CLASS";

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

    public static ShowOptionSelectFragment create(
            final @NonNull ObjectPath showPath,
            final @NonNull Class<? extends ShowOptionSelectVM> optionSelectVMClass
    )
    {
        final ShowOptionSelectFragment fragment = new ShowOptionSelectFragment();

        fragment.setArguments(createArguments(showPath, optionSelectVMClass));

        return fragment;
    }

    @Inject
    Backstack mBackstack;

    @Nullable
    private ShowOptionSelectVM mViewModel;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        // Set right after super.onCreate, before the view model is resolved or any state is
        // handled.
        this.setContentOverwriteBehaviour(
                ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE
        );

        mShowPath = (ObjectPath) this.getParcelableArgument(ARGS_KEY_SHOW_PATH);

        mOptionSelectVMClass =
                (Class<? extends ShowOptionSelectVM>) this.getSerializableArgument(ARGS_KEY_OPTION_SELECT_VM_CLASS);

        mViewModel = TabloViewModelProviders
                .of(this)
                .get(mOptionSelectVMClass, mShowPath);
    }

    @Override
    @NonNull
    protected StatefulViewModel<ShowOptionSelectVM.State> getViewModel()
    {
        // Returns the view model resolved in onCreate, so it holds a value only once onCreate has
        // run.
        return mViewModel;
    }

    @Nullable
    @Override
    protected Fragment onCreateFragment(
            @NonNull final Context context, @NonNull final ShowOptionSelectVM.State state
    )
    {
        Fragment fragment = null;

        // States are checked in the order loading, error, ready. A state that is none of these
        // throws instead of leaving the content empty.
        if (state.isLoading())
        {
            fragment = LoadingFragmentLeanback.create();
        }
        else if (state.isError())
        {
            // The cast to State.Error follows the isError check, which is the only path that
            // reaches it.
            fragment = createErrorFragment((ShowOptionSelectVM.State.Error) state);
        }
        else if (state.isReady())
        {
            // A new content fragment gets the same show path and view model class, so its lookup
            // resolves the view model for this show.
            fragment = ShowOptionSelectContentFragment.create(mShowPath, mOptionSelectVMClass);
        }
        else
        {
            throw new IllegalArgumentException("Unknown ShowOptionSelectVM.State: " + state);
        }

        return fragment;
    }

    private Fragment createErrorFragment(
            final @NonNull ShowOptionSelectVM.State.Error errorState
    )
    {
        final UserException exception = errorState.getError();

        final String recoveryTitle = this.getString(R.string.common_recovery_title);

        // The view model's simple class name is passed alongside the exception and the localized
        // recovery title.
        final ErrorFragment errorFragment = ErrorFragment.create(
                exception,
                mViewModel.getClass().getSimpleName(),
                recoveryTitle
        );

        // Recover runs the view model's reload action, and cancel navigates back on the injected
        // backstack.
        final Disposable reloadDisposable = errorFragment
                .bindRecoverAction0(mViewModel.getReloadAction());

        final Disposable goBackDisposable = errorFragment
                .bindCancelAction0(NavUtil.createGoBackAction(mBackstack));

        // Both bindings go to this fragment's own disposables, so they are released with its other
        // subscriptions rather than with the error fragment.
        this.addDisposable(reloadDisposable);
        this.addDisposable(goBackDisposable);

        return errorFragment;
    }
}
