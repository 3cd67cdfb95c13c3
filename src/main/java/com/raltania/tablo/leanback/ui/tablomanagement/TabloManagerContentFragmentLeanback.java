/*
 * Shows the devices found on the network as a horizontal row of cards with a rescan button, and
 * connects to a device when its card is clicked. Subscriptions to the view model are made in
 * onResume and disposed in onPause, so the list and button react only while the fragment is
 * resumed. A selection runs when a card is clicked, or when the list holds exactly one device and
 * the last disconnect was not manual. It marks mTabloSelected true, then executes the view model's
 * select action. Scroll position and list contents are captured in onSaveInstanceState and
 * reapplied in onResume, whether they come from fields or from the Bundle read in onCreateView.
 */
package com.raltania.tablo.leanback.ui.tablomanagement;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.widgets.list.HorizontalRecyclerView;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.tablomanagement.ReachableTabloViewData;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

import javax.inject.Inject;

public final class TabloManagerContentFragmentLeanback extends LeanbackFragment {


    /**
     * Set by the generated members injector during onCreate; it is null before that.
     */
    @Inject
    TabloManagerViewModel mViewModel;


    /**
     * Bundle keys for the layout manager's scroll state and for the adapter's list snapshot.
     */
    private static final String STATE_KEY_TABLO_LIST_MANAGER
            = "TabloManagerContentFragmentLeanback.Key.TabloListManagerState";
    private static final String STATE_KEY_TABLO_LIST_ADAPTER
            = "TabloManagerContentFragmentLeanback.Key.TabloListAdapterState";

    private DiscoveredTabloAdapter mTabloAdapter;
    private HorizontalRecyclerView mTabloListView;
    private Button mRescanButton;

    /**
     * Holds all subscriptions of the current resumed period; it is null while paused.
     */
    @Nullable
    private CompositeDisposable mDisposable;
    /**
     * Pending states, read from the Bundle in onCreateView or kept from the last
     * onSaveInstanceState, then applied in onResume.
     */
    @Nullable
    private Parcelable mTabloListManagerState;
    @Nullable
    private Parcelable mTabloListAdapterState;

    /**
     * Starts false; it is set true just before a selection runs and set back to false if that
     * selection fails.
     */
    private BehaviorSubject<Boolean> mTabloSelected = BehaviorSubject.createDefault(false);

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Injection happens before super.onCreate, so mViewModel is set before any base-class or
        // later lifecycle code runs.
        LeanbackInjection.get().inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run by this point, so the list exists and can take the initial
        // focus.
        mTabloListView.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the scroll position and then the saved items; both steps are skipped on a first
        // launch, when nothing was saved.
        if (mTabloListManagerState != null) {
            mTabloListView.getLayoutManager().onRestoreInstanceState(mTabloListManagerState);
        }
        if (mTabloListAdapterState != null) {
            mTabloAdapter.onRestoreInstanceState(mTabloListAdapterState);
        }
        // Bindings are rebuilt on each resume because onPause disposes them.
        mDisposable = setupBindings();
    }

    @Override
    public void onPause() {
        // Disposing also cancels any selections still running, since card clicks add them to this
        // container.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept in fields as well as in the Bundle, so onResume can reapply them if the fragment
        // resumes without being recreated.
        mTabloListManagerState = mTabloListView.getLayoutManager().onSaveInstanceState();
        mTabloListAdapterState = mTabloAdapter.onSaveInstanceState();

        outState.putParcelable(STATE_KEY_TABLO_LIST_MANAGER, mTabloListManagerState);
        outState.putParcelable(STATE_KEY_TABLO_LIST_ADAPTER, mTabloListAdapterState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final TabloManagerView baseView = new TabloManagerView(getActivity());

        mTabloAdapter = new DiscoveredTabloAdapter();
        mTabloAdapter.setOnViewBindingListener(new DiscoveredTabloAdapter.OnViewBindingListener() {
            @Override
            public void onBindViewHolder(
                    final DiscoveredTabloAdapter.DiscoveredTabloViewHolder viewHolder,
                    final int position) {
                // Bind viewHolder
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Reads the holder's current item at click time.
                        ReachableTabloViewData data = viewHolder.getViewData();
                        // Adding the selection to mDisposable ties it to the resumed period, so
                        // onPause disposes it.
                        mDisposable.add(performSelection(data));
                    }
                });

            }

            @Override
            public void onViewRecycled(final DiscoveredTabloAdapter.DiscoveredTabloViewHolder holder) {
                // Drops the click listener, so a recycled card cannot trigger a selection until it
                // is bound again.
                holder.itemView.setOnClickListener(null);
            }
        });

        mTabloListView = baseView.getTabloListView();
        mTabloListView.setFocusWindowToCenter(true);
        mTabloListView.setAdapter(mTabloAdapter);

        mRescanButton = baseView.getRescanButton();

        // On recreation the saved states are only stored here; they are applied later, in
        // onResume.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_KEY_TABLO_LIST_MANAGER)) {
                mTabloListManagerState = savedInstanceState.getParcelable(STATE_KEY_TABLO_LIST_MANAGER);
            }

            if (savedInstanceState.containsKey(STATE_KEY_TABLO_LIST_ADAPTER)) {
                mTabloListAdapterState = savedInstanceState.getParcelable(STATE_KEY_TABLO_LIST_ADAPTER);
            }
        }

        return baseView;
    }

    /**
     * Sets the selection flag before subscribing to the select action, since concatArray runs the
     * two in order. The action's items are ignored, so only completion or error matters. On error
     * the flag is reset to false and the same error is re-emitted; for example, a failed
     * connection leaves mTabloSelected false and still reports the failure downstream.
     */
    private Completable select(@NonNull final ReachableTabloViewData data) {
        final Completable selectTablo = mViewModel.getSelectTabloAction().execute(data).ignoreElements();
        return Completable.concatArray(setTabloSelected(true), selectTablo)
                .onErrorResumeNext(throwable -> {
                    return setTabloSelected(false).concatWith(Completable.error(throwable));
                });
    }

    /**
     * Swallows any error from select, so the observer only ever sees completion; by then select
     * has already reset the flag.
     */
    private Disposable performSelection(@NonNull final ReachableTabloViewData data) {
        return select(data)
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableCompletableObserver());
    }

    private Completable setTabloSelected(final boolean selected) {
        // Deferred until subscription, so the flag changes at the point in the chain where this
        // Completable is placed, not when select is called.
        return Completable.fromRunnable(() -> mTabloSelected.onNext(selected));
    }

    private CompositeDisposable setupBindings() {
        // Grouped so that onPause can cancel both bindings and any added selections with one
        // dispose call.
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindListUpdates());
        disposable.add(bindRescanClick());
        return disposable;
    }

    private Disposable bindRescanClick() {
        // Passes the rescan action, the button, and a callback that executes the action and
        // subscribes to it with a default observer.
        return VMActions.bindClick(
                mViewModel.getRescanAction(),
                mRescanButton,
                action -> action.execute().subscribeWith(new defaultSafeDisposableObserver<>()));
    }

    private Disposable bindListUpdates() {
        // Only TabloList states reach the adapter; all other states are dropped. Updates are moved
        // to the main thread because they change the RecyclerView contents.
        return mViewModel.getState()
                .filter(TabloManagerViewModel.State::isTabloList)
                .cast(TabloManagerViewModel.State.TabloList.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<TabloManagerViewModel.State.TabloList>() {
                    @Override
                    public void onNext(final TabloManagerViewModel.State.TabloList viewState) {
                        final List<ReachableTabloViewData> list = viewState.getTabloList();
                        mTabloAdapter.setViewDatas(viewState.getTabloList());

                        // Auto-connects only when exactly one device is listed and the last
                        // disconnect was not manual. For example, a list of one after a manual
                        // disconnect, or a list of two or more, waits for a click.
                        if (list.size() == 1) {
                            if (!mViewModel.wasLastDisconnectManual()) {
                                performSelection(list.get(0));
                            }
                        }
                    }
                });
    }
}
