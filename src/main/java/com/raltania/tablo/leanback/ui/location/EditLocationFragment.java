/*
 * Hosts the location editing flow and swaps its child content to match the EditLocationVM state.
 * getViewModel exposes the view model to StatefulContentFragment, and onCreateFragment maps each
 * state to a child. Loading gives a loading fragment, Error an error fragment whose recover action
 * reloads the view model, and Ready a new EditLocationContentFragment. The commit listener is kept
 * here and copied to each new content fragment, and a listener set later is also forwarded to the
 * content fragment already showing.
 */
package com.raltania.tablo.leanback.ui.location;

import android.content.Context;
import android.os.Bundle;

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
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.editlocation.EditLocationVM;
import com.zhuinden.simplestack.Backstack;

import javax.inject.Inject;

@ViewModelScope(scopes = {EditLocationVM.class})
public final class EditLocationFragment extends StatefulContentFragment<EditLocationVM.State> {

    @Inject
    Backstack mBackstack;

    @Nullable
    private EditLocationVM mViewModel;

    @Nullable
    private EditLocationContentFragment.OnLocationCommittedListener mOnLocationCommittedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so mBackstack is set before any base-class setup.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);

        mViewModel = TabloViewModelProviders.of(this).get(EditLocationVM.class);
    }

    @Override
    protected StatefulViewModel<EditLocationVM.State> getViewModel() {
        return mViewModel;
    }

    @Override
    protected Fragment onCreateFragment(Context context, EditLocationVM.State currentState) {
        if (currentState instanceof EditLocationVM.State.Loading) {
            return createLoadingState();
        } else if (currentState instanceof EditLocationVM.State.Error) {
            return createErrorState((EditLocationVM.State.Error) currentState);
        } else if (currentState instanceof EditLocationVM.State.Ready) {
            return createReadyState((EditLocationVM.State.Ready) currentState);
        } else {
            // Any state outside the three known subclasses, including null, since instanceof is
            // false for null, fails fast here.
            throw new IllegalArgumentException("Unknown EditLocationVM.State: " + currentState);
        }
    }

    private Fragment createLoadingState() {
        LoadingFragmentLeanback loadingState = LoadingFragmentLeanback.create();
        return loadingState;
    }

    private Fragment createErrorState(EditLocationVM.State.Error errorState) {
        ErrorFragment errorFragment = ErrorFragment.create(
            errorState.getError(),
            mViewModel.getClass().getSimpleName(),
            getString(R.string.common_go_back)
        );

        // Tying the recover binding to this fragment's disposables releases it along with them;
        // triggering recover runs the view model's reload action.
        addDisposable(errorFragment.bindRecoverAction0(mViewModel.getReloadAction()));

        return errorFragment;
    }

    private Fragment createReadyState(EditLocationVM.State.Ready readyState) {
        // The content fragment gets its data through its own view model binding, so only the
        // listener is handed over here.
        EditLocationContentFragment fragment = new EditLocationContentFragment();
        if (mOnLocationCommittedListener != null) {
            fragment.setOnLocationCommittedListener(mOnLocationCommittedListener);
        }

        return fragment;
    }

    public EditLocationContentFragment.OnLocationCommittedListener getOnLocationCommittedListener() {
        return mOnLocationCommittedListener;
    }

    public void setOnLocationCommittedListener(EditLocationContentFragment.OnLocationCommittedListener listener) {
        mOnLocationCommittedListener = listener;

        // Before this fragment is added there is no content fragment to update; createReadyState
        // later copies the stored listener into the content fragment it creates.
        if (isAdded()) {
            Fragment contentFragment = getContentFragment();
            if (contentFragment instanceof EditLocationContentFragment) {
                ((EditLocationContentFragment) contentFragment).setOnLocationCommittedListener(mOnLocationCommittedListener);
            }
        }
    }
}
