/*
 * Hosts the airing options screen and supplies a child fragment that matches the current
 * AiringOptionsVM state. onCreate takes the airing path from the arguments and uses it to select
 * the view model, which getViewModel hands to StatefulContentFragment. onCreateFragment maps a
 * loading state to a loading fragment and an error state to an ErrorFragment wired to reload or go
 * back. A ready state maps to AiringOptionsContentFragmentLeanback for the same airing path.
 */
package com.raltania.tablo.leanback.ui.common.options.airing;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;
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
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

@ViewModelScope(scopes = {AiringOptionsVM.class})
public final class AiringOptionsFragmentLeanback extends StatefulContentFragment<AiringOptionsVM.State> {

    // Argument key for the airing ObjectPath, separate from the content fragment's key.
    // createContentFragment passes the path on through that fragment's own create method.
    private static final String ARG_KEY_AIRING_PATH = "AiringOptionsFragmentLeanback.ARG_KEY_AIRING_PATH";

    @Inject
    Backstack mBackstack;

    private AiringOptionsVM mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mBackstack must be injected here before createErrorFragment uses it for the cancel
        // action.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        ObjectPath path = (ObjectPath) getParcelableArgument(ARG_KEY_AIRING_PATH);
        mViewModel = TabloViewModelProviders.of(this).get(AiringOptionsVM.class, path);
    }

    @Override
    protected StatefulViewModel<AiringOptionsVM.State> getViewModel() {
        return mViewModel;
    }

    // The checks run in the order loading, error, ready. Any other state throws
    // IllegalStateException.
    @Override
    protected Fragment onCreateFragment(Context context, AiringOptionsVM.State state) {
        if (state.isLoading()) {
            return LoadingFragmentLeanback.create();
        } else if (state.isError()) {
            AiringOptionsVM.State.Error error = (AiringOptionsVM.State.Error) state;
            return createErrorFragment(error.getUserException());
        } else if (state.isReady()) {
            return createContentFragment();
        } else {
            throw new IllegalStateException("Unknown ShowOptionsVM.State: " + state);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Use the default fragment background colour.
        int defaultBackgroundColour = ContextCompat.getColor(view.getContext(), R.color.fragment_background_default);
        view.setBackgroundColor(defaultBackgroundColour);
    }

    private Fragment createErrorFragment(UserException userException) {
        String recoveryTitle = getString(R.string.common_recovery_title);
        String cancelLabel = getString(R.string.common_cancel);

        // The view model's simple class name is passed along with the exception. The recovery
        // title and the cancel label come from string resources.
        ErrorFragment fragment = ErrorFragment.create(userException, mViewModel.getClass().getSimpleName(),
            recoveryTitle, cancelLabel);

        // Recover reloads the view model, cancel goes back.
        Disposable recoverDisposable = fragment.bindRecoverAction0(mViewModel.getReloadAction());
        Disposable cancelDisposable = fragment.bindCancelAction0(NavUtil.createGoBackAction(mBackstack));

        // Both bindings go into the base class's composite disposable, so they are released with
        // it and not with the error fragment.
        getDisposable().add(recoverDisposable);
        getDisposable().add(cancelDisposable);

        return fragment;
    }

    private Fragment createContentFragment() {
        // The same argument is read again, so the content fragment receives the same airing path
        // and requests AiringOptionsVM with it.
        ObjectPath path = (ObjectPath) getParcelableArgument(ARG_KEY_AIRING_PATH);
        return AiringOptionsContentFragmentLeanback.create(path);
    }

    public static Bundle createArguments(ObjectPath airingPath) {
        Bundle args = new Bundle();

        args.putParcelable(ARG_KEY_AIRING_PATH, airingPath);

        return args;
    }

    // Stores the path in the arguments; onCreate and createContentFragment both cast that argument
    // to ObjectPath.
    public static AiringOptionsFragmentLeanback create(ObjectPath airingPath) {
        AiringOptionsFragmentLeanback fragment = new AiringOptionsFragmentLeanback();

        Bundle args = createArguments(airingPath);
        fragment.setArguments(args);

        return fragment;
    }
}
