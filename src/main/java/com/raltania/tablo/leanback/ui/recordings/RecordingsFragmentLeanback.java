/*
 * Hosts the recordings menu entry and swaps its child fragment as RecordingsVM's state changes. It
 * shows a loading screen while loading, an error screen on failure and the recordings sub-menu
 * once ready. getViewModel and onCreateFragment supply the StatefulContentFragment base with the
 * state source and the fragment for each state.
 */
package com.raltania.tablo.leanback.ui.recordings;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.recordings.RecordingsVM;

@ViewModelScope(scopes = RecordingsVM.class)
public final class RecordingsFragmentLeanback
        extends StatefulContentFragment<RecordingsVM.State>
        implements MenuContentFragment {

    private RecordingsVM mViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);
        mViewModel = TabloViewModelProviders.of(this).get(RecordingsVM.class);
    }

    @NonNull
    @Override
    protected StatefulViewModel<RecordingsVM.State> getViewModel() {
        // Null until onCreate has run, since the field is only assigned there.
        return mViewModel;
    }

    @Nullable
    @Override
    protected Fragment onCreateFragment(@NonNull Context context,
                                        @NonNull RecordingsVM.State state) {
        if (state instanceof RecordingsVM.State.Loading) {
            return LoadingFragmentLeanback.create();
        } else if (state instanceof RecordingsVM.State.Error) {
            // The error screen receives the failure together with the view model's simple class
            // name.
            return ErrorFragment.create(((RecordingsVM.State.Error) state).getError(),
                    mViewModel.getClass().getSimpleName());
        } else if (state instanceof RecordingsVM.State.Ready) {
            return new RecordingsContentFragmentLeanback();
        } else {
            // Any state class other than the three handled here fails with an exception rather
            // than leaving the content empty.
            throw new IllegalArgumentException("Unknown state: " + state);
        }
    }

    @Override
    public String getMenuTag() {
        // A fixed tag identifying this fragment as the Recordings menu entry.
        return "Recordings";
    }
}
