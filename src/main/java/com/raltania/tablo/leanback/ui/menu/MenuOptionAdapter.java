/*
 * Feeds OptionData items into a RecyclerView of MenuOptionView rows and keeps the holders bound at
 * any moment, so checking and lookup can reach live views by option id. setOptions swaps the list
 * through a DiffUtil diff keyed on id. onBindViewHolder registers holders and onViewRecycled
 * unregisters them. checkOption unchecks the bound views and checks the target; if the target has
 * no bound view, it is parked in mPendingCheckOption until a row with that id binds. Row clicks
 * pass through a per-bind wrapper that drops the HOME option before reaching the outer listener.
 */
package com.raltania.tablo.leanback.ui.menu;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.raltania.tablo.viewmodel.menu.MenuOption;

import java.util.Collections;
import java.util.List;

public final class MenuOptionAdapter extends RecyclerView.Adapter<MenuOptionAdapter.MenuOptionViewHolder> {

    @Nullable
    private MenuOptionView.OnOptionClickedListener mOnOptionClickedListener;

    private List<OptionData> mOptions = Lists.newArrayList();
    /**
     * A holder is added on every bind, so a rebind without a recycle adds it again; onViewRecycled
     * removes every copy.
     */
    private List<MenuOptionViewHolder> mBoundViews = Lists.newArrayList();
    /**
     * Option to check when its row is next bound; set by checkOption when no view for it is bound,
     * cleared once applied or when a later checkOption call resolves.
     */
    private OptionData mPendingCheckOption;

    public MenuOptionAdapter() {
        super();
    }

    public void setOnOptionClickedListener(@Nullable MenuOptionView.OnOptionClickedListener onOptionClickedListener) {
        mOnOptionClickedListener = onOptionClickedListener;
    }

    public void checkOption(OptionData option) {
        // The home option is never checked.
        if (option.getId() == MenuOption.HOME.ordinal()) {
            return;
        }

        // A view that is already checked means nothing changes: the pending option is cleared and
        // no click fires, so repeated calls for the current option do nothing.
        MenuOptionView optionView = findViewForOption(option);
        if (optionView != null && optionView.isChecked()) {
            mPendingCheckOption = null;
            return;
        }

        mPendingCheckOption = null;
        // Unchecking first keeps at most one bound view checked; setChecked(true, true) then fires
        // the view's click, which reaches mOnOptionClickedListener through the wrapper set in
        // onBindViewHolder.
        uncheckAllOptions();

        optionView = findViewForOption(option);
        if (optionView != null) {
            optionView.setChecked(true, true);
        } else {
            // No bound view has this id, for example because the row is off screen;
            // onBindViewHolder applies the check when a row with the same id binds.
            mPendingCheckOption = option;
        }
    }

    public void uncheckAllOptions() {
        for (MenuOptionViewHolder holder : mBoundViews) {
            MenuOptionView optionView = (MenuOptionView) holder.itemView;
            optionView.setChecked(false);
        }
    }

    /**
     * Linear scan comparing ids, so a view bound to an option with the same id but a different
     * label still matches; null when no such row is bound.
     */
    public @Nullable MenuOptionView findViewForOption(OptionData option) {
        for (MenuOptionViewHolder holder : mBoundViews) {
            MenuOptionView optionView = (MenuOptionView) holder.itemView;
            if (optionView.getOptionData().getId() == option.getId()) {
                return optionView;
            }
        }
        return null;
    }

    public int findPositionOfOption(OptionData option) {
        // indexOf uses OptionData.equals, which compares every field, so unlike findViewForOption
        // this needs an equal object and not just the same id.
        final int position = mOptions.indexOf(option);
        if (position < 0) {
            return -1;
        }

        return position;
    }

    public OptionData itemAt(int position) {
        return mOptions.get(position);
    }

    public void setOptions(List<OptionData> newOptions) {
        final List<OptionData> previousList = mOptions;
        final List<OptionData> nextList = newOptions;
        // The diff is computed against the old list before mOptions is replaced and dispatched
        // afterwards, so notifications reach a RecyclerView whose getItemCount already reports the
        // new size.
        final DiffUtil.DiffResult diffResult = calculateDiff(previousList, nextList);
        mOptions = newOptions;
        diffResult.dispatchUpdatesTo(this);
    }

    private static DiffUtil.DiffResult calculateDiff(
            final List<OptionData> previousList, final List<OptionData> nextList) {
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
                final OptionData oldItem = previousList.get(oldItemPosition);
                final OptionData newItem = nextList.get(newItemPosition);
                // Identity is the id alone, so an option whose label or icons change keeps its row
                // and is reported as changed rather than removed and reinserted.
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                final OptionData oldItem = previousList.get(oldItemPosition);
                final OptionData newItem = nextList.get(newItemPosition);
                // Full equality: any field difference, such as enabled or lastInSection, causes
                // that row to be rebound.
                return oldItem.equals(newItem);
            }
        });
    }

    @NonNull
    @Override
    public MenuOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MenuOptionView optionView = new MenuOptionView(parent.getContext());
        return new MenuOptionViewHolder(optionView);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuOptionViewHolder holder, int position) {
        OptionData option = mOptions.get(position);
        MenuOptionView optionView = (MenuOptionView) holder.itemView;
        optionView.setOptionData(option);
        // The wrapper reads mOnOptionClickedListener at click time, so a listener set after
        // binding still receives clicks.
        optionView.setOnOptionClickedListener(new MenuOptionView.OnOptionClickedListener() {
            @Override
            public void onOptionClicked(OptionData option) {
                if (mOnOptionClickedListener == null) {
                    return;
                }

                // Do not fire for the home option.
                if (option.getId() == MenuOption.HOME.ordinal()) {
                    return;
                }

                mOnOptionClickedListener.onOptionClicked(option);
            }
        });

        // Matches by id, so the pending check applies even if the bound option's other fields
        // changed. Binding the view also fires its click.
        if (mPendingCheckOption != null && option.getId() == mPendingCheckOption.getId()) {
            optionView.setChecked(true, true);
            mPendingCheckOption = null;
        }

        // The home option is not focusable.
        optionView.setFocusable(option.getId() != MenuOption.HOME.ordinal());
        mBoundViews.add(holder);
    }

    @Override
    public void onViewRecycled(@NonNull MenuOptionViewHolder holder) {
        super.onViewRecycled(holder);
        // removeAll with a singleton drops every occurrence of the holder, including duplicates
        // left by repeated binds.
        mBoundViews.removeAll(Collections.singleton(holder));
    }

    @Override
    public int getItemCount() {
        return mOptions.size();
    }

    public static final class MenuOptionViewHolder extends RecyclerView.ViewHolder {
        public MenuOptionViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
