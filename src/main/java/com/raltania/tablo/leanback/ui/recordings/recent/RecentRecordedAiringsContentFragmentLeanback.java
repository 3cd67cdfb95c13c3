/*
 * Shows the list of recently recorded airings and reacts to clicks and key presses on its rows.
 * onCreate injects the backstack and gets the view model. onViewCreated builds the adapter and its
 * listeners. onStart binds the fragment view and feeds each Ready state's airing list into the
 * list. onStop undoes both. A click opens the show's details when the airing has a show path. A
 * playable key starts playback of the airing unless its recording failed.
 */
package com.raltania.tablo.leanback.ui.recordings.recent;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.flattenedairingslist.FlattenedAiringsFragment;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemView;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.recordings.RecordedShowDetailsKey;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.leanback.accountlink.recordings.recent.RecentRecordingsVM;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.recent.RecentRecordingsViewData;
import com.raltania.tablo.viewmodel.recordings.recent.RecordedFlattenedAiringViewData;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public final class RecentRecordedAiringsContentFragmentLeanback
        extends FlattenedAiringsFragment<RecordedFlattenedAiringViewData> {
    /**
     * Written by injection in onCreate and used only to navigate to show details on click.
     */
    @Inject
    Backstack mBackstack;
    /**
     * Holds the combined bindings between onStart and onStop; it is null while the fragment is
     * stopped.
     */
    private Disposable mDisposable;

    private RecentRecordedAiringsAdapter mAdapter;
    private RecentRecordingsVM mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so mBackstack is already set when the base
        // onCreate runs.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        // mViewModel must be set here, because onCreateTitleBreadcrumb and onStart read it.
        mViewModel = TabloViewModelProviders.of(this).get(RecentRecordingsVM.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is built each time the view is created, so listeners capture the current
        // view.
        mAdapter = new RecentRecordedAiringsAdapter();
        mAdapter.setOnItemClickedListener(
                new FlattenedAiringsItemView.OnItemClickedListener<RecordedFlattenedAiringViewData>() {
                    @Override
                    public void onItemClicked(RecordedFlattenedAiringViewData recordedAiringViewData) {
                        // Airings without a show path are ignored on click, and no navigation
                        // happens.
                        if (recordedAiringViewData.getShowPath().isPresent()) {
                            mBackstack.goTo(
                                    new RecordedShowDetailsKey(recordedAiringViewData.getShowPath().get(),
                                            recordedAiringViewData.getAiringPath()));
                        }
                    }
                });
        mAdapter.setOnItemKeyPressedListener(
                new FlattenedAiringsItemView.OnItemKeyPressedListener<RecordedFlattenedAiringViewData>() {
                    @Override
                    public boolean onItemKeyPressed(RecordedFlattenedAiringViewData recordedAiringViewData,
                            int position, KeyEvent event) {
                        // The key is handled only when the properties value is done and the key
                        // counts as playable. Otherwise false reports it as not handled.
                        if (recordedAiringViewData.getProperties().isDone()
                                && KeyEventUtil.isPlayableKey(event, 0)) {
                            RecordedFlattenedAiringViewData.Properties properties =
                                    recordedAiringViewData.getProperties().getValue();
                            // A Failed recording is logged with a warning and not played.
                            // Returning false leaves the key unhandled.
                            if (properties.getRecordingState()
                                    instanceof RecordedFlattenedAiringViewData.Properties.RecordingState.Failed) {
                                Timber.w("onItemKeyPressed: Recorded Airing state is: "
                                        + properties.getRecordingState()
                                        + ". Not playable.");
                                return false;
                            } else {
                                ObjectPath airingPath = recordedAiringViewData.getAiringPath();
                                // Uses the context of the view passed to onViewCreated to start
                                // the player for this airing's path.
                                PlayerActivity.launch(view.getContext(), airingPath);
                                return true;
                            }
                        } else {
                            return false;
                        }
                    }
                });

        setListAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The bindings are rebuilt on every start, matching the dispose in onStop.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The fragment view is unbound before the subscriptions are disposed.
        getFragmentView().unbindView();

        // The null check and reset make a second onStop without an onStart do nothing.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    protected List<LocalizedString> onCreateTitleBreadcrumb() {
        return mViewModel.getTitleBreadcrumb();
    }

    private Disposable setupBindings() {
        // One CompositeDisposable lets onStop release both the view binding and the data binding
        // with a single dispose.
        CompositeDisposable disposables = new CompositeDisposable();

        disposables.add(getFragmentView().bindView());
        disposables.add(bindViewData());

        return disposables;
    }

    private Disposable bindViewData() {
        // Only Ready states pass through. Loading, Error and Empty emissions are dropped, so the
        // list keeps its last data. Results are delivered on the main thread before
        // setViewDataList touches the views.
        return mViewModel.getState()
                .filter(state -> state instanceof RecentRecordingsVM.State.Ready)
                .cast(RecentRecordingsVM.State.Ready.class)
                .map(RecentRecordingsVM.State.Ready::getViewData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<RecentRecordingsViewData>() {
                    @Override
                    public void onNext(RecentRecordingsViewData viewData) {
                        // Each Ready emission replaces the whole list with that state's airing
                        // list.
                        setViewDataList(viewData.getAiringList());
                    }
                });
    }

    /**
     * Needs no arguments, since the content comes from the view model.
     */
    public static RecentRecordedAiringsContentFragmentLeanback create() {
        return new RecentRecordedAiringsContentFragmentLeanback();
    }
}
