/*
 * Shows the grid of recorded shows for one filter option. The option is read from the arguments,
 * defaulting to ALL, and is used to get the view model. From onStart to onStop, the view model's
 * Ready states are observed. Each one flattens the show list into the grid and passes on the
 * quick-jump list. Clicking a cell opens that show's details through the injected backstack. A
 * playable key on a loaded show launches its up-next episode.
 */
package com.raltania.tablo.leanback.ui.recordings.shows;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.recordings.RecordedShowDetailsKey;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.leanback.ui.showgrid.ShowGridFragment;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemView;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;
import com.raltania.tablo.viewmodel.recordings.RecordedShowElementViewData;
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM;
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsViewData;
import com.raltania.tablo.viewmodel.types.Loaded;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;

public final class RecordedShowsContentFragmentLeanback extends ShowGridFragment<RecordedShowElementViewData> {

    /**
     * The stored value is the enum constant's name, written by createArguments and read back with
     * valueOf.
     */
    private static final String ARGS_KEY_FILTER_OPTION = "RecordedShowsContentFragmentLeanback.ARGS_KEY_FILTER_OPTION";

    /**
     * This is filled by member injection at the start of onCreate. The click handler still checks
     * for null before using it.
     */
    @Inject
    Backstack mBackstack;

    private RecordedShowsVM mViewModel;
    private RecordedShowGridViewAdapter mAdapter;

    /**
     * Holds the subscriptions made in onStart; it is null while the fragment is stopped.
     */
    private Disposable mDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so mBackstack is already set when the base class's
        // onCreate runs.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);

        final RecordedShowsVM.FilterOption filterOption = getFilterOptionArgument();
        mViewModel = TabloViewModelProviders.of(this).get(RecordedShowsVM.class, filterOption);
    }

    private RecordedShowsVM.FilterOption getFilterOptionArgument() {
        // This needs non-null arguments, which create always sets. A missing key falls back to
        // ALL, while a string that names no constant makes valueOf throw IllegalArgumentException.
        final String argument = getArguments().getString(ARGS_KEY_FILTER_OPTION);
        if (argument == null) return RecordedShowsVM.FilterOption.ALL;
        return RecordedShowsVM.FilterOption.valueOf(argument);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new RecordedShowGridViewAdapter();
        mAdapter.setOnShowCellViewClickedListener(new ShowGridItemView.OnShowCellViewClickedListener<RecordedShowElementViewData>() {
            @Override
            public void onShowClicked(View v, RecordedShowElementViewData viewData) {
                if (mBackstack != null) {
                    // The details screen is keyed by the show's path. Nothing happens if the
                    // backstack was never injected.
                    mBackstack.goTo(new RecordedShowDetailsKey(viewData.getPath()));
                }
            }
        });
        mAdapter.setOnShowCellViewKeyListener(new ShowGridItemView.OnShowCellViewKeyListener<RecordedShowElementViewData>() {
            @Override
            public boolean onShowKey(View v, RecordedShowElementViewData viewData, KeyEvent event) {

                final Loaded<RecordedShowElementViewData.Properties> property = viewData.getLoadedProperty();
                // Keys on a show whose properties are not loaded are not consumed, so normal key
                // handling goes on.
                if (!property.isDone()) return false;

                final RecordedShowElementViewData.Properties properties = property.getValue();
                // Play the up next episode on play key down
                if (properties.getUpNextPath().isPresent() && KeyEventUtil.isPlayableKey(event, KeyEvent.ACTION_DOWN)) {
                    // True is returned only when playback is launched. A show with no up-next
                    // path, or a key that is not a playable key-down, returns false so the key is
                    // handled elsewhere.
                    PlayerActivity.launch(v.getContext(), properties.getUpNextPath().get());
                    return true;
                }
                return false;
            }
        });

        // The adapter is handed to the base class only after both listeners are set on it.
        setShowGridAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new subscription is made on every start and disposed in onStop, so grid updates arrive
        // only while the fragment is started.
        mDisposable = setupBindings();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    private Disposable setupBindings() {
        // The composite lets more bindings be added here and disposed together by the single
        // dispose in onStop.
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindViewData());

        return disposable;
    }

    private Disposable bindViewData() {
        // Loading and error states are filtered out, so the grid keeps its last ready data while
        // they are emitted. Ready data is moved to the main thread before it touches the grid.
        return mViewModel.getState()
                .filter(state -> state instanceof RecordedShowsVM.State.Ready)
                .cast(RecordedShowsVM.State.Ready.class)
                .map(RecordedShowsVM.State.Ready::getViewData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<RecordedShowsViewData>() {
                    @Override
                    public void onNext(RecordedShowsViewData viewData) {
                        // The show list is flattened into one flat list before being handed to the
                        // grid.
                        final List<RecordedShowElementViewData> showList = viewData.getShowList().flatten();
                        final List<QuickJumpBarItemViewData> quickJumpList = viewData.getQuickJumpBarList();

                        setShowGridViewData(showList);
                        setQuickJumpBarViewData(quickJumpList);
                    }
                });
    }

    @Override
    protected List<LocalizedString> onCreateTitleBreadcrumb() {
        // This reads mViewModel, so it depends on onCreate having already set it.
        return mViewModel.getTitleBreadcrumb();
    }

    @Nullable
    @Override
    protected Localizable onCreateEmptyListMessage() {
        return new LocalizedString(R.string.recorded_shows_fragment_empty_list_message);
    }

    public static Bundle createArguments(RecordedShowsVM.FilterOption filterOption) {
        final Bundle args = new Bundle();
        // The enum is stored by name so getFilterOptionArgument can rebuild it with valueOf.
        args.putString(ARGS_KEY_FILTER_OPTION, filterOption.name());
        return args;
    }

    public static RecordedShowsContentFragmentLeanback create(RecordedShowsVM.FilterOption filterOption) {
        final RecordedShowsContentFragmentLeanback fragment = new RecordedShowsContentFragmentLeanback();
        fragment.setArguments(createArguments(filterOption));
        return fragment;
    }

}
