/*
 * Scheduled menu entry that shows a different child fragment for each ScheduledVM state. It shows
 * a loading fragment while loading, the ScheduledContentFragmentLeanback sub-menu when Ready, and
 * an error screen otherwise. The error screen's recover action is bound to the view model's reload
 * action. StatefulContentFragment drives this through getViewModel and onCreateFragment, and
 * getMenuTag gives the menu the fixed tag "Scheduled".
 */
package com.raltania.tablo.leanback.ui.guide.scheduled;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.leanback.guide.ScheduledVM;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Declares ScheduledVM as a view model scoped to this fragment for TabloViewModelProviders.
 */
@ViewModelScope(scopes = ScheduledVM.class)
public final class ScheduledFragmentLeanback extends StatefulContentFragment<ScheduledVM.State> implements MenuContentFragment {

    private ScheduledVM mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);
        mViewModel = TabloViewModelProviders.of(this).get(ScheduledVM.class);
    }

    @Override
    protected StatefulViewModel<ScheduledVM.State> getViewModel() {
        return mViewModel;
    }

    @Override
    protected Fragment onCreateFragment(Context context, ScheduledVM.State state) {
        // Each state class maps to one fragment type, and the REPLACE_IF_DIFFERENT_TYPE behaviour
        // set in onCreate applies to the fragments returned here.
        if (state instanceof ScheduledVM.State.Loading) {
            return LoadingFragmentLeanback.create();
        } else if (state instanceof ScheduledVM.State.Ready) {
            return onCreateContentFragment((ScheduledVM.State.Ready) state);
        } else if (state instanceof ScheduledVM.State.Error) {
            return createErrorFragment((ScheduledVM.State.Error) state);
        }
        // Reached for a State subtype not covered above, so a new ScheduledVM.State subclass needs
        // a branch here.
        throw new IllegalArgumentException("Unknown state: " + state);
    }

    private Fragment createErrorFragment(ScheduledVM.State.Error state) {
        // The view model's simple class name is passed to the error screen together with the
        // error.
        ErrorFragment errorFragment = ErrorFragment.create(state.getError(), mViewModel.getClass().getSimpleName());

        // The recover binding's Disposable is added to the fragment's CompositeDisposable so it is
        // released along with it. If getDisposable() returns null, the error screen is still
        // returned but its recover action is never bound.
        CompositeDisposable disposable = getDisposable();
        if (disposable != null) {
            disposable.add(errorFragment.bindRecoverAction0(mViewModel.getReloadAction()));
        }

        return errorFragment;
    }

    /**
     * The Ready payload is not used: the sub-menu fragment gets its data from ScheduledVM itself.
     */
    protected ScheduledContentFragmentLeanback onCreateContentFragment(ScheduledVM.State.Ready ready) {
        return ScheduledContentFragmentLeanback.create();
    }


    public static Bundle createArguments() {
        Bundle args = new Bundle();

        return args;
    }

    public static ScheduledFragmentLeanback create() {
        Bundle args = createArguments();
        ScheduledFragmentLeanback fragment = new ScheduledFragmentLeanback();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getMenuTag() {
        // A fixed string, matching the breadcrumb root that the child show grid uses.
        return "Scheduled";
    }
}
