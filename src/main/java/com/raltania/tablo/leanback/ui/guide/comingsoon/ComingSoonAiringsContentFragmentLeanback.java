/*
 * Shows the coming-soon airings as a flattened list and handles user input on them. onCreate
 * injects the backstack and fetches ComingSoonAiringsVM. onViewCreated builds the adapter with a
 * click listener that opens show details and a key listener that starts live playback. onStart
 * subscribes to the view model so each Ready state's airing list is pushed into the list, and
 * onStop releases those bindings, so they exist only between onStart and onStop.
 */
package com.raltania.tablo.leanback.ui.guide.comingsoon;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.flattenedairingslist.FlattenedAiringsFragment;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemView;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.guide.GuideShowDetailsKey;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.leanback.guide.comingsoon.ComingSoonAiringsVM;
import com.raltania.tablo.viewmodel.leanback.guide.comingsoon.ComingSoonAiringsViewData;
import com.raltania.tablo.viewmodel.leanback.guide.comingsoon.GuideFlattenedAiringViewData;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public final class ComingSoonAiringsContentFragmentLeanback
        extends FlattenedAiringsFragment<GuideFlattenedAiringViewData>
{
    /**
     * 
     * Lifecycle
     * 
     */

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Injection runs before anything else so mBackstack is set before any listener can
        // navigate with it.
        LeanbackInjection.get().inject(this);

        super.onCreate(savedInstanceState);

        // View Model
        {
            mViewModel = TabloViewModelProviders.of(this).get(ComingSoonAiringsVM.class);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is built for each created view, and both listeners are attached before it
        // is handed to the list.
        mAdapter = new ComingSoonAiringsAdapter();

        mAdapter.setOnItemClickedListener(new FlattenedAiringsItemView.OnItemClickedListener<GuideFlattenedAiringViewData>()
        {
            @Override
            public void onItemClicked(GuideFlattenedAiringViewData airing) 
            {
                // Airings without a show path do nothing on click; when one is present, the airing
                // path is passed along with it.
                if (airing.getShowPath().isPresent())
                {
                    mBackstack.goTo(new GuideShowDetailsKey(airing.getShowPath().get(), airing.getAiringPath()));
                }
            }
        });

        mAdapter.setOnItemKeyPressedListener(new FlattenedAiringsItemView.OnItemKeyPressedListener<GuideFlattenedAiringViewData>()
        {
            @Override
            public boolean onItemKeyPressed(GuideFlattenedAiringViewData airing, int keyCode, KeyEvent keyEvent) 
            {
                // Properties are read with getValue only after isDone confirms they have loaded,
                // and only for keys KeyEventUtil treats as playable.
                if (airing.getProperties().isDone() && KeyEventUtil.isPlayableKey(keyEvent, 0))
                {
                    GuideFlattenedAiringViewData.Properties properties = airing.getProperties().getValue();

                    {
                        if (properties.getBroadcastState().isBroadcasting())
                        {
                            // Playback starts on the airing's channel path, not on the airing
                            // itself, so the player shows what that channel is broadcasting.
                            ObjectPath channelPath = properties.getChannelPath();
                            {
                                PlayerActivity.launch(view.getContext(), channelPath);
                            }

                            return true;
                        }
                        else
                        {
                            // A key pressed on an airing that is not broadcasting is logged and
                            // falls through to return false, which leaves the key unhandled.
                            Timber.w("onItemKeyPressed: GuideAiring.BroadcastState is: " + properties.getBroadcastState() + ". Not playable.");
                        }
                    }
                }

                return false;
            }
        });

        this.setListAdapter(mAdapter);
    }

    @Override
    public void onStart() 
    {
        super.onStart();
        
        // Bindings are rebuilt on every start because onStop disposes them.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() 
    {
        super.onStop();

        // The view is unbound first, then the subscriptions are disposed; the null check keeps a
        // stop without a stored disposable from failing.
        getFragmentView().unbindView();

        if (mDisposable != null)
        {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * 
     * Public Interface
     * 
     */

    @Override
    protected List<LocalizedString> onCreateTitleBreadcrumb() 
    {
        return mViewModel.getTitleBreadcrumb();
    }

    /**
     *
     * Binding
     *
     */

    private Disposable setupBindings()
    {
        // Grouping both subscriptions lets onStop release the view binding and the data stream
        // with one dispose call.
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(getFragmentView().bindView());
        disposable.add(bindViewData());
        return disposable;
    }

    private Disposable bindViewData()
    {
        // Only Ready states reach the list, because the parent fragment shows other fragments for
        // Loading, Error and Empty. Results are moved to the main thread before setViewDataList
        // touches the views.
        final Disposable disposable = mViewModel.getState()
                .filter(stated -> stated instanceof ComingSoonAiringsVM.State.Ready)
                .cast(ComingSoonAiringsVM.State.Ready.class)
                .map(ComingSoonAiringsVM.State.Ready::getViewData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ComingSoonAiringsViewData>()
                {
                    @Override
                    public void onNext(ComingSoonAiringsViewData viewData)
                    {
                        ComingSoonAiringsContentFragmentLeanback.this.setViewDataList(viewData.getAiringList());
                    }
                });

        return disposable;
    }

    /**
     *
     * Creation
     *
     */

    public static ComingSoonAiringsContentFragmentLeanback create()
    {
        // No arguments are passed, because the fragment takes its data from the view model and not
        // from a Bundle.
        return new ComingSoonAiringsContentFragmentLeanback();
    }

    /**
     * 
     * Members
     * 
     */

    @Inject Backstack mBackstack;

    private ComingSoonAiringsVM mViewModel;

    private ComingSoonAiringsAdapter     mAdapter;
    private Disposable                   mDisposable;
}
