package com.raltania.tablo.leanback.ui.quickjumpbar;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.ui.quickjumpbar.item.QuickJumpBarItemView;
import com.raltania.tablo.leanback.ui.quickjumpbar.item.QuickJumpBarItemViewHolder;
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;

import java.util.List;

/**
 * RecyclerView.Adapter that supplies a {@link RecyclerView} with items that represent the "quick
 * jump bar".
 */
public final class QuickJumpBarAdapter extends RecyclerView.Adapter<QuickJumpBarItemViewHolder> {

    private List<QuickJumpBarItemViewData> mViewDataList = Lists.newArrayList();
    private View.OnClickListener mOnClickListener;
    private QuickJumpBar mQuickJumpBar;
    private String mSelectedLetter;

    /**
     * Sets a new list of view data and notifies the recycler view.
     *
     * @param viewDataList the new view data.
     */
    public void setViewDataLists(List<QuickJumpBarItemViewData> viewDataList) {
        // The diff must be computed against the old list before it is replaced; dispatching
        // afterwards lets RecyclerView see the new list.
        DiffUtil.DiffResult diffs = calculateViewDataListDiff(mViewDataList, viewDataList);
        // The list is stored, not copied, so later changes by the caller are not diffed or
        // dispatched.
        mViewDataList = viewDataList;
        diffs.dispatchUpdatesTo(this);
    }

    private DiffUtil.DiffResult calculateViewDataListDiff(List<QuickJumpBarItemViewData> previousList,
                                                          List<QuickJumpBarItemViewData> nextList) {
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
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Items match by letter, so a changed item keeps its row and is just rebound.
                return previousList.get(oldItemPosition).areSameLetter(
                        nextList.get(newItemPosition).getLetter());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return previousList.get(oldItemPosition)
                        .equals(nextList.get(newItemPosition));
            }
        });
    }

    /**
     * Sets a new OnClickListener that gets assigned to each view
     *
     * @param listener the new listener.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public QuickJumpBarItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        QuickJumpBarItemView itemView = new QuickJumpBarItemView(parent.getContext());
        return new QuickJumpBarItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(QuickJumpBarItemViewHolder holder, int position) {
        holder.bindViewData(mViewDataList.get(position));
        if (mOnClickListener != null) {
            // A null listener is not applied here; onViewRecycled clears listeners so recycled
            // views never keep an old one.
            holder.getView().setOnClickListener(mOnClickListener);
        }
    }

    @Override
    public void onViewRecycled(QuickJumpBarItemViewHolder holder) {
        super.onViewRecycled(holder);
        holder.unbindViewData();
        holder.getView().setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return mViewDataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The adapter must only be attached to a QuickJumpBar, or this cast throws; holder lookups
        // use this reference and fail with NullPointerException while detached.
        mQuickJumpBar = (QuickJumpBar) recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mQuickJumpBar = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public String getSelectedLetter() {
        return mSelectedLetter;
    }

    /**
     * Returns the position of the view for a given letter.
     *
     * @param letter the letter to find.
     *
     * @return The position of the view with the given letter or invalid position
     * {@link RecyclerView#NO_POSITION}.
     */
    public int getItemPositionFor(String letter) {
        for (int i = 0; i < mViewDataList.size(); i++) {
            // The match ignores case and returns the first match only.
            if (mViewDataList.get(i).getLetter().equalsIgnoreCase(letter)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Returns the view data for a given letter.
     *
     * @param letter the letter to find.
     *
     * @return {@link Optional} containing the {@link QuickJumpBarItemViewData} representing the
     * given letter. The Optional can be empty.
     */
    public Optional<QuickJumpBarItemViewData> getViewDataFor(String letter) {
        if (letter != null && !letter.isEmpty()) {
            for (QuickJumpBarItemViewData viewData : mViewDataList) {
                if (viewData.getLetter().equalsIgnoreCase(letter)) {
                    return Optional.of(viewData);
                }
            }
            return Optional.absent();
        } else {
            return Optional.absent();
        }
    }

    /**
     * Returns a view holder for a given letter.
     *
     * @param letter the letter which the view holder represents
     *
     * @return Optional with the view holder if it can be found.
     */
    private Optional<QuickJumpBarItemViewHolder> getViewHolderFor(String letter) {
        return getViewHolderFor(getItemPositionFor(letter));
    }

    /**
     * Returns a view holder for a given position
     *
     * @param position the index of the view holder to be fetched.
     *
     * @return Optional with the view holder if it can be found.
     */
    private Optional<QuickJumpBarItemViewHolder> getViewHolderFor(int position) {
        // Returns absent for rows that are not currently laid out, as well as for NO_POSITION.
        QuickJumpBarItemViewHolder holder =
                (QuickJumpBarItemViewHolder) mQuickJumpBar.findViewHolderForAdapterPosition(position);
        return holder != null ? Optional.of(holder) : Optional.absent();
    }

    /**
     * Selects a view on the quick jump bar given a letter.
     *
     * This method deselects the previously selected view.
     *
     * @param letter the letter of the view to be selected.
     */
    public void selectItemFor(String letter) {
        // Null or empty letters are ignored, and letters with no item give NO_POSITION and are
        // ignored too.
        if (letter != null && !letter.isEmpty()) {
            selectItemFor(getItemPositionFor(letter));
        }
    }

    /**
     * Selects a view on the quick jump bar given its adapter index.
     *
     * This method deselects the previously selected view.
     *
     * @param position the index of the view to be selected.
     */
    public void selectItemFor(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Selection is only changed if the row is on screen; otherwise mSelectedLetter is left as
        // it was.
        Optional<QuickJumpBarItemViewHolder> viewHolderToSelect = getViewHolderFor(position);
        if (viewHolderToSelect.isPresent()) {
            selectItemFor(viewHolderToSelect.get());
        }
    }

    /**
     * Selects a view on the quick jump bar using the given holder.
     *
     * This method deselects the previously selected view.
     *
     * @param viewHolder the holder to be selected.
     */
    public void selectItemFor(QuickJumpBarItemViewHolder viewHolder) {
        // The old row is deactivated only if it is still on screen and is not the row being
        // selected, so reselecting the same item keeps it activated.
        if (mSelectedLetter != null) { // deselect previously selected view
            Optional<QuickJumpBarItemViewHolder> viewHolderToUnselect =
                    getViewHolderFor(mSelectedLetter);
            if (viewHolderToUnselect.isPresent() && viewHolderToUnselect.get().getAdapterPosition() !=
                    viewHolder.getAdapterPosition()) {
                viewHolderToUnselect.get().getView().setActivated(false);
            }
        }

        viewHolder.getView().setActivated(true);
        // The letter is stored rather than the holder or position, because holders are recycled
        // and positions change when the list is diffed.
        mSelectedLetter = viewHolder.getViewData().getLetter();
    }
}
