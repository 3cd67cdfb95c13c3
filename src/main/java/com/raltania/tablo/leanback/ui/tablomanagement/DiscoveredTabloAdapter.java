/*
 * Feeds a RecyclerView with one DiscoveredTabloView card per ReachableTabloViewData item, and lets
 * a host react when each card is bound or recycled. Callers replace the whole list through
 * setViewDatas or onRestoreInstanceState. Both compute a DiffUtil diff against the current list,
 * swap the list, then dispatch the changes, so only the affected cards are rebound. The current
 * list can be snapshotted into a Parcelable SavedState and fed back later, which is how the list
 * contents survive recreation of the host.
 */
package com.raltania.tablo.leanback.ui.tablomanagement;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.raltania.tablo.viewmodel.tablomanagement.ReachableTabloViewData;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class DiscoveredTabloAdapter extends RecyclerView.Adapter<DiscoveredTabloAdapter.DiscoveredTabloViewHolder> {

    /**
     * Optional hook; when it is null, binding and recycling run without any extra per-card setup.
     */
    @Nullable
    private OnViewBindingListener mBindingListener;
    @NonNull
    private List<ReachableTabloViewData> mViewDatas = Lists.newArrayList();

    /**
     * The diff must be taken before the field is swapped, because it needs the old list. It is
     * dispatched after the swap, because the notifications make RecyclerView call
     * onBindViewHolder, which reads the new list. The list is kept by reference, not copied.
     */
    public void setViewDatas(@NonNull final List<ReachableTabloViewData> viewDatas) {
        DiffUtil.DiffResult diffResult = calculateDiff(mViewDatas, viewDatas);
        mViewDatas = viewDatas;
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Snapshots the current items; SavedState copies the list into an array.
     */
    public Parcelable onSaveInstanceState() {
        return new SavedState(mViewDatas);
    }

    /**
     * Anything other than a SavedState, including null, is logged and ignored, and the current
     * list is left untouched.
     */
    public void onRestoreInstanceState(final Parcelable state) {
        if (!(state instanceof SavedState)) {
            Timber.w("onRestoreInstanceState: savedInstanceState is not SavedState: %s", state);
            return;
        }
        final SavedState savedState = (SavedState) state;

        final List<ReachableTabloViewData> tabloViewData = savedState.getTabloViewData();
        DiffUtil.DiffResult diffResult = calculateDiff(mViewDatas, tabloViewData);
        mViewDatas = tabloViewData;

        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public DiscoveredTabloViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final DiscoveredTabloView view = new DiscoveredTabloView(parent.getContext());
        final DiscoveredTabloViewHolder holder = new DiscoveredTabloViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final DiscoveredTabloViewHolder holder, final int position) {
        // The card's data is set before the listener runs, so a listener calling
        // holder.getViewData() sees the item at this position.
        holder.setViewData(mViewDatas.get(position));
        if (mBindingListener != null) {
            mBindingListener.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mViewDatas.size();
    }

    @Override
    public void onViewRecycled(final DiscoveredTabloViewHolder holder) {
        super.onViewRecycled(holder);
        // Gives the listener a chance to undo what it attached in onBindViewHolder before the
        // holder is reused for another item.
        if (mBindingListener != null) {
            mBindingListener.onViewRecycled(holder);
        }
    }

    public void setOnViewBindingListener(@Nullable final OnViewBindingListener bindingListener) {
        mBindingListener = bindingListener;
    }

    /**
     * Items count as the same device when their getTabloInfo() values are equal, and as unchanged
     * only when the whole view data is equal. For example, going from [A, B] to [B'], where B' has
     * B's tablo info but a new name, yields a removal for A and a change for B. B's card is then
     * rebound in place rather than removed and inserted. A null list is treated as empty, so get()
     * is never called on it.
     */
    private static DiffUtil.DiffResult calculateDiff(final List<ReachableTabloViewData> previousList,
                                                     final List<ReachableTabloViewData> nextList) {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previousList == null ? 0 : previousList.size();
            }

            @Override
            public int getNewListSize() {
                return nextList == null ? 0 : nextList.size();
            }

            @Override
            public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
                final ReachableTabloViewData oldViewData = previousList.get(oldItemPosition);
                final ReachableTabloViewData newViewData = nextList.get(newItemPosition);
                return oldViewData.getTabloInfo().equals(newViewData.getTabloInfo());
            }

            @Override
            public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
                final ReachableTabloViewData oldViewData = previousList.get(oldItemPosition);
                final ReachableTabloViewData newViewData = nextList.get(newItemPosition);
                return oldViewData.equals(newViewData);
            }
        });
    }

    /**
     * Keeps the item last bound, readable through getViewData at any later time, such as inside a
     * click handler.
     */
    public static class DiscoveredTabloViewHolder extends RecyclerView.ViewHolder {
        private ReachableTabloViewData mViewData;

        public DiscoveredTabloViewHolder(final DiscoveredTabloView discoveredTabloView) {
            super(discoveredTabloView);
        }

        /**
         * Stores the item and pushes it to the card view in one step, so the holder and its view
         * show the same item.
         */
        public void setViewData(@Nullable final ReachableTabloViewData viewData) {
            mViewData = viewData;
            ((DiscoveredTabloView) itemView).applyTabloData(mViewData);
        }

        public ReachableTabloViewData getViewData() {
            return mViewData;
        }
    }

    public interface OnViewBindingListener {
        void onBindViewHolder(final DiscoveredTabloViewHolder holder, final int position);

        void onViewRecycled(final DiscoveredTabloViewHolder holder);
    }

    /**
     * Carries the list as a typed array. writeToParcel and the private Parcel constructor must use
     * the same typed-array format, or restoration fails.
     */
    public static final class SavedState implements Parcelable {
        private final ReachableTabloViewData[] mTabloViewData;

        public SavedState(final List<ReachableTabloViewData> tabloViewData) {
            super();
            mTabloViewData = tabloViewData.toArray(new ReachableTabloViewData[0]);
        }

        /**
         * Returns a fixed-size list backed by the stored array; adding or removing elements throws
         * UnsupportedOperationException.
         */
        public List<ReachableTabloViewData> getTabloViewData() {
            return Arrays.asList(mTabloViewData);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeTypedArray(mTabloViewData, 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        private SavedState(final Parcel parcel) {
            mTabloViewData = parcel.createTypedArray(ReachableTabloViewData.CREATOR);
        }
    }
}
