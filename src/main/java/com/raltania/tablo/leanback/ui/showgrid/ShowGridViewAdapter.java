/*
 * A base adapter that holds an ordered list of show view data and binds each entry to a holder
 * that a subclass creates. It also passes cell click and key listeners on to each bound cell. A
 * new list is applied in one of two ways: by diffing here on the calling thread, or by adopting a
 * diff already computed in ShowGridViewAdapterDiffUtilResult. Either way, the list reference is
 * swapped before updates are dispatched, so binds triggered by the dispatch see the new data.
 * Items are matched by path and compared with equals. Lookup helpers find positions by path or by
 * letter section.
 */
package com.raltania.tablo.leanback.ui.showgrid;

import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemViewHolder;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.shared.types.LetterSection;
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;

import java.util.List;

public abstract class ShowGridViewAdapter<ShowViewDataType extends ShowElementViewData>
        extends RecyclerView.Adapter<ShowGridItemViewHolder<ShowViewDataType>> {

    private ShowGridItemView.OnShowCellViewClickedListener<ShowViewDataType> mShowCellViewClickedListener;
    private ShowGridItemView.OnShowCellViewKeyListener<ShowViewDataType> mShowCellViewKeyListener;

    /**
     * Starts empty so getItemCount works before the first update. Each update replaces the
     * reference rather than editing the list, and getViewDataList returns this same reference.
     */
    private List<ShowViewDataType> mViewDataList = Lists.newArrayList();

    protected abstract ShowGridItemViewHolder<ShowViewDataType> createShowViewHolder(
            ViewGroup parent,
            int viewType);

    public void dispatchViewDataUpdate(List<ShowViewDataType> viewDataList) {
        // The old list is kept only so the diff can compare it with the new one. The field already
        // points at the new list when updates are dispatched.
        final List<ShowViewDataType> previousViewDataList = mViewDataList;
        mViewDataList = viewDataList;

        DiffUtil.DiffResult result = calculateDiff(previousViewDataList, viewDataList);

        result.dispatchUpdatesTo(this);
    }

    /**
     * The diff must have been computed against the list held here now. Otherwise the dispatched
     * inserts, moves and changes will not match the positions the recycler already shows.
     */
    public void dispatchViewDataUpdate(ShowGridViewAdapterDiffUtilResult<ShowViewDataType> diffResult) {
        mViewDataList = diffResult.getLatestList();
        diffResult.getResult().dispatchUpdatesTo(this);
    }

    public void setOnShowCellViewClickedListener(
            ShowGridItemView.OnShowCellViewClickedListener<ShowViewDataType> onShowCellViewClickedListener) {
        mShowCellViewClickedListener = onShowCellViewClickedListener;
    }

    public void setOnShowCellViewKeyListener(
            ShowGridItemView.OnShowCellViewKeyListener<ShowViewDataType> onShowCellViewKeyListener) {
        mShowCellViewKeyListener = onShowCellViewKeyListener;
    }

    private static <T extends ShowElementViewData> DiffUtil.DiffResult calculateDiff(
            final List<T> previousList,
            final List<T> nextList) {
        // Passing true makes reordered items come out as moves instead of a removal plus an
        // insertion.
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                // A null list counts as zero items on either side, so diffing from or to null
                // yields only inserts or only removals.
                return previousList != null ? previousList.size() : 0;
            }

            @Override
            public int getNewListSize() {
                return nextList != null ? nextList.size() : 0;
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                T previousViewData = previousList.get(oldItemPosition);
                T nextViewData = nextList.get(newItemPosition);

                // Identity is the path: two entries with the same path are the same item. If their
                // contents differ, areContentsTheSame reports false and the item is rebound as a
                // change.
                return previousViewData.getPath().equals(nextViewData.getPath());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                T previousViewData = previousList.get(oldItemPosition);
                T nextViewData = nextList.get(newItemPosition);

                return previousViewData.equals(nextViewData);
            }
        }, true);
    }

    @Override
    public ShowGridItemViewHolder<ShowViewDataType> onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShowViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ShowGridItemViewHolder<ShowViewDataType> holder, int position) {
        holder.bindViewData(mViewDataList.get(position));

        // Listeners are set only when present. A listener registered after cells were bound
        // reaches those cells only when they are bound again.
        if (mShowCellViewClickedListener != null) {
            holder.getView().setOnShowCellViewClickedListener(mShowCellViewClickedListener);
        }
        if (mShowCellViewKeyListener != null) {
            holder.getView().setShowOnShowCellViewKeyListener(mShowCellViewKeyListener);
        }
    }

    @Override
    public void onViewRecycled(ShowGridItemViewHolder<ShowViewDataType> holder) {
        super.onViewRecycled(holder);

        // Clearing the data and both listeners here means a reused holder carries nothing from its
        // previous position into the next bind.
        holder.unbindViewData();
        holder.getView().setOnShowCellViewClickedListener(null);
        holder.getView().setShowOnShowCellViewKeyListener(null);
    }

    @Override
    public int getItemCount() {
        return mViewDataList.size();
    }

    public List<ShowViewDataType> getViewDataList() {
        return mViewDataList;
    }

    public int getItemPosition(ObjectPath path) {
        if (path == null) {
            return RecyclerView.NO_POSITION;
        }

        // A linear scan that returns the first entry whose path equals the given one, or
        // NO_POSITION if none does.
        for (int i = 0; i < mViewDataList.size(); i++) {
            if (mViewDataList.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public int getItemPositionFor(String value) {
        // Returns the first entry whose letter section matches regardless of case, so "b" finds
        // the first "B" section. Entries without a section are skipped.
        if (value == null || value.isEmpty()) {
            return RecyclerView.NO_POSITION;
        }

        for (int i = 0; i < mViewDataList.size(); i++) {
            Optional<LetterSection> optional = mViewDataList.get(i).getLetterSection();
            if (optional.isPresent() && optional.get().getValue().equalsIgnoreCase(value)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public Optional<LetterSection> getLetterSectionForPosition(int position) {
        // Out-of-range positions, including NO_POSITION (-1), yield absent instead of throwing.
        if (position < 0 || position >= mViewDataList.size()) {
            return Optional.absent();
        }

        return mViewDataList.get(position).getLetterSection();
    }

}
