/*
 * Renders sub menu options in a RecyclerView, choosing one of three row layouts by the option's
 * runtime class, and tracks which holders are bound so that rows can be found, checked and
 * unchecked by option. setOptions swaps in a new list and dispatches a DiffUtil result, so only
 * changed rows are notified. Each bind registers its holder in the bound list and forwards that
 * row's clicks to the adapter-level listener; recycling removes the holder again. When checkOption
 * targets an option with no bound row, the option is held as pending and checked by the bind that
 * later shows an option with the same id.
 */
package com.raltania.tablo.leanback.ui.submenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.leanback.guide.GuideChannelMenuOption;
import com.raltania.tablo.viewmodel.leanback.guide.GuideMovieRatingOption;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;

import java.util.List;

public final class SubMenuAdapter extends RecyclerView.Adapter<SubMenuAdapter.SubMenuOptionViewHolder> {
    private List<SubMenuOption> mOptionList = Lists.newArrayList();
    /**
     * Holders whose views currently show an option. All the find, check and uncheck methods walk
     * this list rather than mOptionList, so an option whose row is off-screen and unbound is not
     * found here.
     */
    private List<SubMenuOptionViewHolder> mBoundViews = Lists.newArrayList();

    private SubMenuOptionView.OnSubMenuOptionClickedListener mOnSubMenuOptionClickedListener;

    private static final int OPTION_TYPE_NORMAL = 0;
    private static final int OPTION_TYPE_CHANNEL = 1;
    private static final int OPTION_TYPE_RATING = 2;

    /**
     * Option waiting for its row to be bound. It is cleared by the bind that checks it or replaced
     * by any later checkOption call, so at most one option is pending.
     */
    private SubMenuOption mPendingCheckOption;

    public void setOnSubMenuOptionClickedListener(SubMenuOptionView.OnSubMenuOptionClickedListener listener) {
        mOnSubMenuOptionClickedListener = listener;
    }

    /**
     * Matches by id through the view's current option rather than by equals, so an option instance
     * from an updated list still finds its row. Returns null when no bound view shows that id.
     */
    public SubMenuOptionView findViewForOption(SubMenuOption option) {
        for (SubMenuOptionViewHolder holder : mBoundViews) {
            SubMenuOptionView optionView = (SubMenuOptionView) holder.itemView;
            if (optionView.getSubMenuOption() != null && optionView.getSubMenuOption().getId().equals(option.getId())) {
                return optionView;
            }
        }
        return null;
    }

    /**
     * Returns the first bound view that reports checked, or null; rows that are not bound are
     * never considered.
     */
    public SubMenuOptionView findCheckedOptionView() {
        for (SubMenuOptionViewHolder holder : mBoundViews) {
            SubMenuOptionView optionView = (SubMenuOptionView) holder.itemView;
            if (optionView.isChecked()) {
                return optionView;
            }
        }
        return null;
    }

    /**
     * Asking for a row that is already checked returns early and leaves other rows alone.
     * Otherwise every bound row is unchecked first, so this call leaves at most this one bound row
     * checked, and any earlier pending option is dropped.
     */
    public void checkOption(SubMenuOption option) {
        SubMenuOptionView boundView = findViewForOption(option);
        if (boundView != null && boundView.isChecked()) {
            // already checked.
            mPendingCheckOption = null;
            return;
        }

        mPendingCheckOption = null;
        uncheckAllOptions();
        SubMenuOptionView view = findViewForOption(option);
        if (view != null) {
            view.setChecked(true, true);
        } else {
            // Item is not bounded at the moment
            // Register item as pending and check upon bind
            mPendingCheckOption = option;
        }
    }

    public void uncheckAllOptions() {
        for (SubMenuOptionViewHolder holder : mBoundViews) {
            SubMenuOptionView optionView = (SubMenuOptionView) holder.itemView;
            optionView.setChecked(false);
        }
    }

    /**
     * Uses equals on the current list and returns -1 when absent, unlike findViewForOption, which
     * compares ids.
     */
    public int findPositionOfOption(SubMenuOption option) {
        return mOptionList.indexOf(option);
    }

    @Override
    public void onViewDetachedFromWindow(SubMenuOptionViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Options that are GuideChannelMenuOption or GuideMovieRatingOption instances, including
        // subclasses, get their own layouts; every other option falls through to the normal text
        // layout.
        SubMenuOption option = mOptionList.get(position);
        if (option instanceof GuideChannelMenuOption) {
            return OPTION_TYPE_CHANNEL;
        }

        if (option instanceof GuideMovieRatingOption) {
            return OPTION_TYPE_RATING;
        }

        return OPTION_TYPE_NORMAL;
    }

    @NonNull
    @Override
    public SubMenuOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int resourceId;
        if (viewType == OPTION_TYPE_NORMAL) {
            resourceId = R.layout.leanback_view_sub_menu_option_text_inflatable;
        } else if (viewType == OPTION_TYPE_CHANNEL) {
            resourceId = R.layout.leanback_view_sub_menu_option_channel_inflatable;
        } else if (viewType == OPTION_TYPE_RATING) {
            resourceId = R.layout.leanback_view_sub_menu_option_rating_inflatable;
        } else {
            // Only reachable with a view type that getItemViewType never returns.
            throw new IllegalArgumentException("Unknown OPTION_TYPE: " + viewType);
        }

        // The cast requires each of the three layouts to have a SubMenuOptionView as its root;
        // attachToRoot is false because RecyclerView attaches the view itself.
        SubMenuOptionView view = (SubMenuOptionView) LayoutInflater.from(parent.getContext())
                .inflate(resourceId, parent, false);
        SubMenuOptionViewHolder holder = new SubMenuOptionViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SubMenuAdapter.SubMenuOptionViewHolder holder, int position) {
        SubMenuOption option = mOptionList.get(position);
        SubMenuOptionView optionView = (SubMenuOptionView) holder.itemView;

        optionView.setSubMenuOption(option);
        // The wrapper reads mOnSubMenuOptionClickedListener at click time, so a listener set after
        // binding still receives clicks, and clicks made before any listener is set are dropped.
        optionView.setOnSubMenuOptionClickedListener(new SubMenuOptionView.OnSubMenuOptionClickedListener() {
            @Override
            public void onOptionClicked(SubMenuOption option) {
                if (mOnSubMenuOptionClickedListener != null) {
                    mOnSubMenuOptionClickedListener.onOptionClicked(option);
                }
            }
        });

        // Check item if item is registered for pending check
        if (mPendingCheckOption != null && option.getId().equals(mPendingCheckOption.getId())) {
            optionView.setChecked(true, true);
            mPendingCheckOption = null;
        }

        // Add to bounded views
        mBoundViews.add(holder);
    }

    @Override
    public void onViewRecycled(@NonNull SubMenuOptionViewHolder holder) {
        // Removing the holder keeps lookups from reaching a view that RecyclerView may rebind to a
        // different option.
        super.onViewRecycled(holder);
        // Remove from bounded views.
        mBoundViews.remove(holder);
    }

    @Override
    public int getItemCount() {
        return mOptionList.size();
    }

    /**
     * The diff is computed against the old list before the field is replaced, and dispatch runs
     * after the assignment, so getItemCount and onBindViewHolder already see the new list when the
     * notifications arrive. The caller's list is stored by reference.
     */
    public void setOptions(List<SubMenuOption> nextOptionList) {
        DiffUtil.DiffResult result = calculateDiff(mOptionList, nextOptionList);
        mOptionList = nextOptionList;

        // Diff update adapter to new options.
        result.dispatchUpdatesTo(this);
    }

    /**
     * Both callbacks use equals, so an option that is no longer equal to its old instance is
     * reported as a removal plus an insertion rather than a content change. A null list counts as
     * empty for the sizes, and the diff runs on the calling thread.
     */
    private static DiffUtil.DiffResult calculateDiff(List<SubMenuOption> prev, List<SubMenuOption> next) {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return prev == null ? 0 : prev.size();
            }

            @Override
            public int getNewListSize() {
                return next == null ? 0 : next.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                SubMenuOption prevOption = prev.get(oldItemPosition);
                SubMenuOption nextOption = next.get(newItemPosition);
                return prevOption.equals(nextOption);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                SubMenuOption prevOption = prev.get(oldItemPosition);
                SubMenuOption nextOption = next.get(newItemPosition);
                return prevOption.equals(nextOption);
            }
        });
    }

    public static final class SubMenuOptionViewHolder extends RecyclerView.ViewHolder {
        public SubMenuOptionViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
