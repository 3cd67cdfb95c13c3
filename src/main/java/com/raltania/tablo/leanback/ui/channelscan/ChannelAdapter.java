/*
 * Feeds channel rows to a RecyclerView during a channel scan and wires a click action to each row.
 * setChannels replaces the list and dispatches a DiffUtil result, with stable ids taken from each
 * channel path's object ID. Bound holders are tracked so setScanning and bindToggleChannelAction
 * can reach rows already on screen, while onBindViewHolder covers rows bound later and
 * onViewRecycled releases each row's click binding. All click bindings live in one
 * CompositeDisposable that bindToggleChannelAction replaces and unbind disposes.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.channelscan.ChannelViewData;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;

import java.util.List;

import timber.log.Timber;

public final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    private List<ChannelViewData> mViewData = Lists.newArrayList();
    /**
     * Holders currently bound to a position; a holder joins on a bind while it has no click
     * binding and leaves in onViewRecycled.
     */
    private List<ChannelViewHolder> mBoundViews = Lists.newArrayList();
    private ItemBinder mItemActionBinder;
    private boolean mIsScanning;
    private CompositeDisposable mDisposable;

    public ChannelAdapter() {
        // Stable ids come from getItemId, so object IDs must be unique within the list for
        // RecyclerView to keep rows apart.
        setHasStableIds(true);
    }

    public void setScanning(boolean isScanning) {
        if (mIsScanning == isScanning) {
            return;
        }

        mIsScanning = isScanning;
        for (ChannelViewHolder viewHolder : mBoundViews) {
            ((ChannelView)viewHolder.itemView).setScanning(mIsScanning);
        }
    }

    @Override
    public long getItemId(int position) {
        return mViewData.get(position).getPath().getObjectID();
    }

    public Disposable bindToggleChannelAction(VMAction1<ObjectPath, Void> actionViewModel, BiFunction<ObjectPath, VMAction1<ObjectPath, Void>, Disposable> onItemClick) {
        // Disposing the previous composite drops the old action's click bindings before the new
        // binder rebinds every tracked row.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

        mItemActionBinder = new ItemBinder(actionViewModel, onItemClick);
        mDisposable = new CompositeDisposable();
        for (final ChannelViewHolder viewHolder : mBoundViews) {
            final Disposable disposable = mItemActionBinder.bindItemView(viewHolder);
            mDisposable.add(disposable);
        }
        return mDisposable;
    }

    public void unbind() {
        // The binder is kept, but with mDisposable null onBindViewHolder stops binding clicks
        // until bindToggleChannelAction runs again.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ChannelViewHolder.create(parent.getContext(), parent);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder viewHolder, int position) {
        viewHolder.bind(mViewData.get(position));
        ((ChannelView)viewHolder.itemView).setScanning(mIsScanning);
        // A null binding marks a holder that is not yet tracked; a holder rebound while its
        // binding is live keeps it, since the click lambda reads the holder's current path rather
        // than a captured one.
        if (viewHolder.bindingDisposable == null) {
            mBoundViews.add(viewHolder);
            // Before bindToggleChannelAction or after unbind, new rows are tracked but get no
            // click binding.
            if (mItemActionBinder != null && mDisposable != null) {
                final Disposable disposable = mItemActionBinder.bindItemView(viewHolder);
                mDisposable.add(disposable);
            }
        }
    }

    @Override
    public void onViewRecycled(ChannelViewHolder holder) {
        super.onViewRecycled(holder);
        // Dispose and clear the row's own binding so a recycled view fires no action and is
        // treated as new on its next bind.
        if (holder.bindingDisposable != null) {
            holder.bindingDisposable.dispose();
            holder.bindingDisposable = null;
        }

        mBoundViews.remove(holder);
    }

    @Override
    public int getItemCount() {
        return mViewData.size();
    }

    public void setChannels(List<ChannelViewData> channels) {
        timber.log.Timber.d("setChannels: " + ListUtil.toString(channels));
        // The old list is copied before mViewData is replaced, since the diff callback reads both
        // lists.
        final List<ChannelViewData> oldData = Lists.newArrayList(mViewData);
        mViewData = Lists.newArrayList(channels);
        // Moves are detected (the true argument), so reordering [A, B] to [B, A] is dispatched as
        // a move rather than a removal and insert.
        final DiffUtil.DiffResult result = calculateDiff(oldData, mViewData);
        result.dispatchUpdatesTo(this);
    }

    private static DiffUtil.DiffResult calculateDiff(
            final List<ChannelViewData> previousList, final List<ChannelViewData> nextList
    ) {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previousList.size();
            }

            @Override
            public int getNewListSize() {
                return nextList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                final ChannelViewData oldItem = previousList.get(oldItemPosition);
                final ChannelViewData newItem = nextList.get(newItemPosition);
                return oldItem.getPath().equals(newItem.getPath());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                final ChannelViewData oldItem = previousList.get(oldItemPosition);
                final ChannelViewData newItem = nextList.get(newItemPosition);
                return oldItem.equals(newItem);
            }
        }, true);
    }

    public static final class ItemBinder {
        private final VMAction1<ObjectPath, Void> mAction;
        private final BiFunction<ObjectPath, VMAction1<ObjectPath, Void>, Disposable> mExecuteAction;

        public ItemBinder(VMAction1<ObjectPath, Void> action, BiFunction<ObjectPath, VMAction1<ObjectPath, Void>, Disposable> executeAction) {
            mAction = action;
            mExecuteAction = executeAction;
        }

        public Disposable bindItemView(ChannelViewHolder viewHolder) {
            if (viewHolder.bindingDisposable != null) {
                viewHolder.bindingDisposable.dispose();
            }
            // The path is read inside the lambda, not at bind time, so the handler gets whatever
            // channel the holder shows at that moment.
            viewHolder.bindingDisposable = VMActions.bindClick(
                    mAction,
                    viewHolder.itemView,
                    (action) -> mExecuteAction.apply(viewHolder.getChannelPath(), action)
            );
            return viewHolder.bindingDisposable;
        }
    }

    public static final class ChannelViewHolder extends RecyclerView.ViewHolder {

        private ChannelView mView;
        private ObjectPath mChannelPath;
        /**
         * Package-private so the adapter and ItemBinder can set and clear it; null means the row
         * has no live click binding.
         */
        Disposable bindingDisposable;

        private ChannelViewHolder(ChannelView itemView) {
            super(itemView);
            mView = itemView;
        }

        private void bind(ChannelViewData data) {
            mView.bind(data);
            mChannelPath = data.getPath();
        }

        private ObjectPath getChannelPath() {
            return mChannelPath;
        }

        /**
         * The parent is cast to RecyclerView to borrow its layout manager's default params; the
         * dimension is truncated by the int cast, so 48.7 px gives 48.
         */
        private static ChannelViewHolder create(Context context, ViewGroup parent) {
            ChannelView view = new ChannelView(context);
            RecyclerView.LayoutParams params =
                    ((RecyclerView)parent).getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) context.getResources().getDimension(R.dimen.channel_scan_channel_row_height);
            view.setLayoutParams(params);
            return new ChannelViewHolder(view);
        }
    }
}
