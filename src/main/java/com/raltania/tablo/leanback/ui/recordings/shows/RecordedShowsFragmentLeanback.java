/*
 * Hosts the recorded-shows screen for one filter option by showing a child fragment that matches
 * the view model's current state. A loading state shows a loading fragment. An error state shows
 * an error fragment whose recover action is bound to the view model's reload. A ready state shows
 * the content grid. The filter option is read from the arguments (default ALL) both to get the
 * view model and to pass to the content fragment, so both ask the provider with the same option.
 */
package com.raltania.tablo.leanback.ui.recordings.shows;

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
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM;

@ViewModelScope(scopes = RecordedShowsVM.class)
public final class RecordedShowsFragmentLeanback extends StatefulContentFragment<RecordedShowsVM.State> {

    private static final String ARGS_KEY_FILTER_OPTION = "RecordedShowsFragmentLeanback.ARGS_KEY_FILTER_OPTION";

    private RecordedShowsVM mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);

        final RecordedShowsVM.FilterOption filterOption = getFilterOptionArgument();
        mViewModel = TabloViewModelProviders.of(this).get(RecordedShowsVM.class, filterOption);
    }

    @Override
    protected StatefulViewModel<RecordedShowsVM.State> getViewModel() {
        return mViewModel;
    }

    @Override
    protected Fragment onCreateFragment(Context context, RecordedShowsVM.State state) {
        if (state instanceof RecordedShowsVM.State.Loading) {
            return LoadingFragmentLeanback.create();
        } else if (state instanceof RecordedShowsVM.State.Error) {
            return createErrorFragment((RecordedShowsVM.State.Error) state);
        } else if (state instanceof RecordedShowsVM.State.Ready) {
            // Only the filter option is passed on; the content fragment gets its data by
            // subscribing to the view model itself, not from this Ready state.
            return RecordedShowsContentFragmentLeanback.create(getFilterOptionArgument());
        } else {
            throw new IllegalArgumentException("Unknown state: " + state);
        }
    }

    private RecordedShowsVM.FilterOption getFilterOptionArgument() {
        // A missing key falls back to ALL; a string that names no constant makes valueOf throw
        // IllegalArgumentException.
        final String argument = getArguments().getString(ARGS_KEY_FILTER_OPTION);
        if (argument == null) return RecordedShowsVM.FilterOption.ALL;
        return RecordedShowsVM.FilterOption.valueOf(argument);
    }

    private Fragment createErrorFragment(RecordedShowsVM.State.Error state) {
        // getActivity is used for the string lookup, so this needs the fragment to be attached
        // when an error state arrives.
        final Context context = getActivity();

        final ErrorFragment errorFragment = ErrorFragment.create(
                state.getError(),
                mViewModel.getClass().getSimpleName(),
                context.getString(R.string.common_recovery_title));

        // The binding to the reload action is added to the base class's disposable, so it is
        // released along with that disposable's other subscriptions.
        getDisposable().add(errorFragment.bindRecoverAction0(mViewModel.getReloadAction()));

        return errorFragment;
    }

    public static Bundle createArguments(RecordedShowsVM.FilterOption filterOption) {
        final Bundle args = new Bundle();
        // The enum is stored by name so getFilterOptionArgument can rebuild it with valueOf.
        args.putString(ARGS_KEY_FILTER_OPTION, filterOption.name());
        return args;
    }

    public static RecordedShowsFragmentLeanback create(RecordedShowsVM.FilterOption filterOption) {
        RecordedShowsFragmentLeanback fragment = new RecordedShowsFragmentLeanback();
        fragment.setArguments(createArguments(filterOption));
        return fragment;
    }


}
