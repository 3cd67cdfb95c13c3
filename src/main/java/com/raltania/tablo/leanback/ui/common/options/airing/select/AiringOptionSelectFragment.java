/*
 * Container fragment that shows one child fragment for each AiringOptionSelectVM state: a loading
 * fragment, an error fragment with retry and cancel, or AiringOptionSelectContentFragment when
 * ready. onCreate reads the airing path and view model class from the arguments to get the view
 * model. The base class observes that view model and calls onCreateFragment for each state. The
 * Ready branch passes the same two arguments on to the content fragment, which looks up the view
 * model again and observes it itself.
 */
package com.raltania.tablo.leanback.ui.common.options.airing.select;

import android.content.Context;
import android.os.Bundle;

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
import com.raltania.tablo.viewmodel.common.options.airing.select.AiringOptionSelectVM;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.disposables.Disposable;

import javax.inject.Inject;

@ViewModelScope(scopes = AiringOptionSelectVM.class)
public final class AiringOptionSelectFragment extends StatefulContentFragment<AiringOptionSelectVM.State> {

    private static final String ARG_KEY_AIRING_PATH = "com.raltania.tablo.leanback.ui.common.options.airing.AIRING_PATH";

    private static final String ARG_KEY_OPTION_VM = "com.raltania.tablo.leanback.ui.common.options.airing.OPTION_VM";

    /**
     * Injected before super.onCreate; the error state's cancel action uses it to navigate back.
     */
    @Inject
    Backstack mBackstack;

    private AiringOptionSelectVM mViewModel;

    public AiringOptionSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        // Set right after super.onCreate, before any state has produced a child fragment.
        setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);

        ObjectPath objectPath = getParcelableArgument(ARG_KEY_AIRING_PATH);
        Class<? extends AiringOptionSelectVM> viewModelClass = getSerializableArgument(ARG_KEY_OPTION_VM);
        mViewModel = TabloViewModelProviders.of(this).get(viewModelClass, objectPath);

    }

    @Override
    protected StatefulViewModel<AiringOptionSelectVM.State> getViewModel() {
        return mViewModel;
    }

    /**
     * States are tested in the order loading, error, ready; a state that matches none throws
     * IllegalArgumentException instead of showing nothing.
     */
    @Override
    protected Fragment onCreateFragment(Context context, AiringOptionSelectVM.State state) {


        if (state.isLoading()) {
            return LoadingFragmentLeanback.create();
        }

        if (state.isError()) {
            return createErrorViewState(

                    (AiringOptionSelectVM.State.Error) state
            );
        }

        if (state.isReady()) {
            return createReadyViewState(

                    (AiringOptionSelectVM.State.Ready) state
            );
        }

        throw new IllegalArgumentException("Unknown AiringOptionSelectVM.State: " + state);
    }

    private Fragment createErrorViewState(AiringOptionSelectVM.State.Error state) {
        UserException error = state.getError();

        // The tag is the simple name of the view model's runtime class, so each
        // AiringOptionSelectVM subclass gets its own tag.
        String tag = mViewModel.getClass().getSimpleName();

        String recoveryTitle = getString(R.string.common_recovery_title);
        String cancelLabel = getString(R.string.common_cancel);

        ErrorFragment fragment = ErrorFragment.create(
                error,
                tag,
                recoveryTitle,
                cancelLabel
        );

        // Recover reruns the view model's reload action and cancel goes back on the backstack.
        // Both disposables are added to the base class's composite, which keeps them after this
        // method returns.
        Disposable recoverDisposable = fragment.bindRecoverAction0(mViewModel.getReloadAction());
        Disposable cancelDisposable = fragment.bindCancelAction0(NavUtil.createGoBackAction(mBackstack));

        getDisposable().add(recoverDisposable);
        getDisposable().add(cancelDisposable);

        return fragment;
    }

    /**
     * The Ready state's data is not read here; the content fragment gets only the path and class
     * and subscribes to the view model itself.
     */
    private Fragment createReadyViewState(AiringOptionSelectVM.State.Ready state) {
        ObjectPath objectPath = getParcelableArgument(ARG_KEY_AIRING_PATH);
        Class<? extends AiringOptionSelectVM> viewModelClass = getSerializableArgument(ARG_KEY_OPTION_VM);

        return AiringOptionSelectContentFragment.create(objectPath, viewModelClass);
    }

    /**
     * Uses the same key strings as AiringOptionSelectContentFragment.createArguments.
     */
    public static Bundle createArguments(ObjectPath airingPath, Class<? extends AiringOptionSelectVM> optionVM) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_KEY_AIRING_PATH, airingPath);
        bundle.putSerializable(ARG_KEY_OPTION_VM, optionVM);

        return bundle;
    }

    public static AiringOptionSelectFragment create(ObjectPath airingPath, Class<? extends AiringOptionSelectVM> optionVM) {
        AiringOptionSelectFragment fragment = new AiringOptionSelectFragment();
        fragment.setArguments(createArguments(airingPath, optionVM));

        return fragment;
    }

}
