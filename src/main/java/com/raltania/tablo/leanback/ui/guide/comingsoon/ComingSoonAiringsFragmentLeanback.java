/*
 * Hosts the coming-soon guide page and swaps its child fragment as ComingSoonAiringsVM's state
 * changes. The base StatefulContentFragment takes states from getViewModel and calls
 * onCreateFragment for each one, which maps Loading, Error, Ready and Empty to a loading, error,
 * content or empty fragment. The error fragment's recovery action is wired to the view model's
 * reload action. The Ready fragment receives no state; it subscribes to the same view model class
 * for its list.
 */
package com.raltania.tablo.leanback.ui.guide.comingsoon;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.EmptyFragment;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.leanback.guide.comingsoon.ComingSoonAiringsVM;

@ViewModelScope(scopes = ComingSoonAiringsVM.class)
public final class ComingSoonAiringsFragmentLeanback
        extends StatefulContentFragment<ComingSoonAiringsVM.State>
{
    /**
     * 
     * Lifecycle
     * 
     */

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Content Overwrite
        {
            // Every Ready state yields the same content fragment type, which keeps itself current
            // by reading later Ready lists from the view model.
            setContentOverwriteBehaviour(ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE);
        }

        // View Model
        {
            mViewModel = TabloViewModelProviders.of(this).get(ComingSoonAiringsVM.class);
        }
    }

    /**
     * 
     * Stateful Content Fragment
     * 
     */

    @Override
    protected StatefulViewModel<ComingSoonAiringsVM.State> getViewModel() 
    {
        return mViewModel;
    }

    @Override
    protected Fragment onCreateFragment(Context context, ComingSoonAiringsVM.State state) 
    {
        // Each state is matched by type in turn; a state subtype added later without a branch here
        // reaches the final else and throws.
        if (state instanceof ComingSoonAiringsVM.State.Loading)
        {
            return createLoadingFragment();
        }
        else if (state instanceof ComingSoonAiringsVM.State.Error)
        {
           return createErrorFragment((ComingSoonAiringsVM.State.Error) state);
        }
        else if (state instanceof ComingSoonAiringsVM.State.Ready)
        {
            return createReadyFragment((ComingSoonAiringsVM.State.Ready) state);
        }
        else if (state instanceof ComingSoonAiringsVM.State.Empty)
        {
            return createEmptyFragment((ComingSoonAiringsVM.State.Empty) state);
        }
        else
        {
            throw new IllegalArgumentException("Unknown State >> " + state); 
        }
    }

    /**
     * 
     * Loading
     * 
     */

    private Fragment createLoadingFragment()
    {
        return LoadingFragmentLeanback.create();
    }

    /**
     * 
     * Error
     * 
     */

    private Fragment createErrorFragment(ComingSoonAiringsVM.State.Error error)
    {
        // The error fragment is given the error, the view model's simple class name and a
        // localized recovery title.
        ErrorFragment fragment = ErrorFragment.create(error.getError(), 
                                                      mViewModel.getClass().getSimpleName(), 
                                                      getString(R.string.common_recovery_title));

        // The binding is registered through addDisposable so its lifetime is managed with this
        // fragment's other subscriptions.
        addDisposable(fragment.bindRecoverAction0(mViewModel.getReloadAction()));

        return fragment;
    }

    /**
     * 
     * Ready
     * 
     */

    private Fragment createReadyFragment(ComingSoonAiringsVM.State.Ready state)
    {
        // The Ready state is not used here, because the content fragment reads the airing list
        // from the view model itself.
        return ComingSoonAiringsContentFragmentLeanback.create();
    }

    /**
     * 
     * Empty
     * 
     */

    private Fragment createEmptyFragment(ComingSoonAiringsVM.State.Empty state)
    {
        // The title and details are localized with this fragment's context before being passed to
        // EmptyFragment as plain strings.
        String title   = state.getTitle().getLocalizedString(getContext());
        String details = state.getDetails().getLocalizedString(getContext());

        return EmptyFragment.create(title, details);
    }

    /**
     * 
     * Creation
     * 
     */

    public static ComingSoonAiringsFragmentLeanback create()
    {
        return new ComingSoonAiringsFragmentLeanback();
    }

    /**
     * 
     * Members
     * 
     */

    private ComingSoonAiringsVM   mViewModel;

}
