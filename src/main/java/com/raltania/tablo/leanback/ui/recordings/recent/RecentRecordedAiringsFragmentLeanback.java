/*
 * Picks the child fragment to show for each state of the recent recordings view model. Loading
 * shows a spinner fragment. Error shows an error fragment wired to the reload action. Ready shows
 * the recorded airings list. Empty shows a titled message. The base StatefulContentFragment reads
 * states through getViewModel and asks onCreateFragment for the fragment to display.
 */
package com.raltania.tablo.leanback.ui.recordings.recent;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.EmptyFragment;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.leanback.accountlink.recordings.recent.RecentRecordingsVM;

@ViewModelScope(scopes = RecentRecordingsVM.class)
public final class RecentRecordedAiringsFragmentLeanback
        extends StatefulContentFragment<RecentRecordingsVM.State> {
    private RecentRecordingsVM mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the view model is fetched, so the overwrite rule is in place before any state
        // is turned into a fragment.
        setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);

        // Later calls to getViewModel return this field, so it must be set in onCreate.
        mViewModel = TabloViewModelProviders.of(this).get(RecentRecordingsVM.class);
    }

    @Override
    protected StatefulViewModel<RecentRecordingsVM.State> getViewModel() {
        return mViewModel;
    }

    @Override
    protected Fragment onCreateFragment(Context context, RecentRecordingsVM.State state) {
        // Each state is checked by instanceof; the order does not matter since the classes are
        // distinct.
        if (state instanceof RecentRecordingsVM.State.Loading) {
            return createLoadingFragment();
        } else if (state instanceof RecentRecordingsVM.State.Error) {
            return createErrorFragment((RecentRecordingsVM.State.Error) state);
        } else if (state instanceof RecentRecordingsVM.State.Ready) {
            return createReadyFragment((RecentRecordingsVM.State.Ready) state);
        } else if (state instanceof RecentRecordingsVM.State.Empty) {
            return createEmptyView((RecentRecordingsVM.State.Empty) state);
        } else {
            // Any state subclass not listed above fails fast with an IllegalArgumentException
            // instead of showing nothing.
            throw new IllegalArgumentException("Unknown state: " + state);
        }
    }

    private Fragment createLoadingFragment() {
        return LoadingFragmentLeanback.create();
    }

    private Fragment createErrorFragment(RecentRecordingsVM.State.Error state) {
        // The error fragment receives the user-facing error, the view model's simple class name
        // and a recovery title from resources.
        ErrorFragment fragment = ErrorFragment.create(state.getUserError(),
                mViewModel.getClass().getSimpleName(),
                getString(com.raltania.tablo.leanback.R.string.common_recovery_title));
        // The recovery button is bound to the view model's reload action. The binding's disposable
        // goes to addDisposable so the base fragment can release it.
        addDisposable(fragment.bindRecoverAction0(mViewModel.getReloadAction()));
        return fragment;
    }

    private Fragment createReadyFragment(RecentRecordingsVM.State.Ready state) {
        // The state is not passed on, because the content fragment subscribes to the view model's
        // Ready states itself.
        return RecentRecordedAiringsContentFragmentLeanback.create();
    }

    private Fragment createEmptyView(RecentRecordingsVM.State.Empty state) {
        // Title and details are localized with the current context at the moment the fragment is
        // created.
        return EmptyFragment.create(
                state.getTitle().getLocalizedString(getContext()),
                state.getDetails().getLocalizedString(getContext())
        );
    }

    /**
     * Needs no arguments, since state comes from the scoped view model.
     */
    public static RecentRecordedAiringsFragmentLeanback create() {
        return new RecentRecordedAiringsFragmentLeanback();
    }
}
