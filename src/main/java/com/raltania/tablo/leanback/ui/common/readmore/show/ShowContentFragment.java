/*
 * Shows one show's title, plot and background image in a ShowContentView, fed by a ReadMoreVM for
 * the show path passed in the fragment arguments. create or createArguments stores the path, and
 * onCreate reads it back to obtain the view model. onCreateView builds the view, onStart
 * subscribes to the view model state and onStop disposes that subscription, so the view is only
 * updated between those two callbacks. Each Show state becomes ShowViewData and is pushed into the
 * view on the main thread.
 */
package com.raltania.tablo.leanback.ui.common.readmore.show;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.readmore.ReadMoreVM;
import com.raltania.tablo.viewmodel.common.readmore.ShowViewData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URL;

public final class ShowContentFragment extends LeanbackFragment
{
    /**
     * Bundle key under which createArguments stores the show path and onCreate reads it back.
     */
    private static final String ARGS_KEY_SHOW_PATH =
            "ReadMoreShowContentFragment.ARGS_KEY_SHOW_PATH";

    // Subscription to the view model state; disposed in onStop().
    private Disposable          mDisposable;
    private ShowContentView     mContentView;
    private ReadMoreVM          mViewModel;

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The path must have been stored by createArguments; the view model is then looked up with
        // that path alongside its class.
        final ObjectPath path = (ObjectPath) getParcelableArgument( ARGS_KEY_SHOW_PATH );
        mViewModel = TabloViewModelProviders.of( this )
                .<ReadMoreVM>get(
                        ReadMoreVM.class,
                        path );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        mContentView = new ShowContentView( inflater.getContext() );
        return mContentView;
    }

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Subscribing here rather than in onCreate ties updates to the started state; each onStart
        // creates a fresh subscription, which onStop releases.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Clearing the field after disposing gives the next onStart a clean start and makes a
        // repeated onStop a no-op.
        if ( mDisposable != null )
        {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private Disposable setupBindings()
    {
        // Only Show states pass the filter, so other states are dropped rather than clearing the
        // view; observeOn moves delivery to the main thread because updateViewData touches views.
        return mViewModel.getState()
                .filter( state -> state instanceof ReadMoreVM.State.Show )
                .cast( ReadMoreVM.State.Show.class )
                .map( ReadMoreVM.State.Show::getShowViewData )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribeWith( new safeDisposableObserver<ShowViewData>()
                {
                    @Override
                    public void onNext( ShowViewData showViewData )
                    {
                        updateViewData( showViewData );
                    }
                } );
    }

    private void updateViewData( final ShowViewData showViewData )
    {
        // Strings are resolved with the view's context, so localization follows that view's
        // resources.
        final Context context = mContentView.getContext();
        final String title = showViewData.getTitle().getLocalizedString( context );
        final String plot = showViewData.getPlot().getLocalizedString( context );

        final Optional<URL> backgroundUrl = showViewData.getBackgroundImageUrl();

        mContentView.setTitle( title );
        mContentView.setPlot( plot );
        // An absent background URL is passed to the view as null.
        mContentView.setBackgroundImageURL( backgroundUrl.orNull() );
    }

    public static Bundle createArguments( ObjectPath showPath )
    {
        final Bundle b = new Bundle();
        b.putParcelable( ARGS_KEY_SHOW_PATH, showPath );
        return b;
    }

    public static ShowContentFragment create( ObjectPath showPath )
    {
        final ShowContentFragment fragment = new ShowContentFragment();
        fragment.setArguments( createArguments( showPath ) );
        return fragment;
    }
}
