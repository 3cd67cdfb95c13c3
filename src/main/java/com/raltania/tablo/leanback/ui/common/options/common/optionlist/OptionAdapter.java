/*
 * Shows a list of selectable options as one styled button per row, with a checkmark on the
 * selected one. setViewData compares the incoming list with the current one by id and by content,
 * swaps it in, and lets RecyclerView update only the rows that changed. Each bound button can also
 * get an action from an optional ActionDelegate. The Disposable for that action is kept both in a
 * view tag and in a shared CompositeDisposable, so it can be released for one row on rebind or
 * recycle, or for all rows at once when the delegate is replaced.
 */
package com.raltania.tablo.leanback.ui.common.options.common.optionlist;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

public final class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {

    /**
     * View tag key under which each button stores the Disposable of its current action binding, so
     * a later rebind or recycle can find and dispose the earlier one.
     */
    private static final int VIEW_TAG_ACTION_BINDING = R.id.show_option_select_view_tag_binding;
    // PRIVATE

    private List<OptionSelectViewData.Option> mOptions = Lists.newArrayList();
    /**
     * Null until setActionDelegate is called; while it is null, bindOptionAction binds nothing and
     * rows have no action.
     */
    private ActionDelegate mActionDelegate;
    /**
     * Holds every action binding made under the current delegate. unbindAllOptionActions disposes
     * it and replaces it with a new one, because RxJava disposes anything added to an already
     * disposed CompositeDisposable.
     */
    private CompositeDisposable mActionBindings = new CompositeDisposable();

    public OptionAdapter() {
        // Stable ids come from the option ids, so ids must be unique within one list; RecyclerView
        // can then keep a row's view across updates that only move items.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return mOptions.get(position).getId();
    }

    public OptionSelectViewData.Option getOption(int position) {
        return mOptions.get(position);
    }

    /**
     * Scans from the top and returns the first selected option's index, or -1 when none is
     * selected; -1 matches RecyclerView.NO_POSITION, which is what OptionSelectView compares it
     * against.
     */
    public int getSelectedOptionPosition() {
        for (int i = 0; i < mOptions.size(); i++) {
            if (mOptions.get(i).isSelected()) {
                return i;
            }
        }

        return -1;
    }

    public void setActionDelegate(ActionDelegate actionDelegate) {
        mActionDelegate = actionDelegate;

        // Delegate will bind per-option actions to elements. Remove any previous actions that may
        // have been bound from a previous delegate.
        unbindAllOptionActions();

        // Rebind all actions to existing options with the new delegate.
        notifyDataSetChanged();
    }

    private void unbindAllOptionActions() {
        if (mActionBindings != null) {
            mActionBindings.dispose();
            mActionBindings = new CompositeDisposable();
        }
    }

    /**
     * Returns at once without a delegate, so rows bound before setActionDelegate carry no action
     * until the notifyDataSetChanged there rebinds them.
     */
    private void bindOptionAction(View view, OptionSelectViewData.Option option) {
        if (mActionDelegate == null) {
            return;
        }

        // We need to make sure we don't leave any hanging action bindings around when we bind
        // actions for newly requested items. Associate the action binding subscription with the view
        // so we can unbind when recycling/binding.

        Disposable prevItemActionBinding = (Disposable) view.getTag(VIEW_TAG_ACTION_BINDING);
        // A button rebound in place, for example after its content changed, still carries its
        // earlier binding; disposing it here keeps two actions from staying live on one view.
        if (prevItemActionBinding != null) {
            prevItemActionBinding.dispose();
        }

        // The delegate's Disposable is tracked twice: in the composite for bulk release, and in
        // the tag below for release of just this view.
        Disposable itemActionBinding = mActionDelegate.onBindOptionAction(view, option);
        mActionBindings.add(itemActionBinding);

        view.setTag(VIEW_TAG_ACTION_BINDING, itemActionBinding);
    }

    public void setViewData(final List<OptionSelectViewData.Option> nextOptions) {
        // Captured before the swap because the diff callbacks read the old list while
        // calculateDiff runs.
        final List<OptionSelectViewData.Option> prevOptions = mOptions;

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                // A null list on either side counts as empty, so the size callbacks never throw on
                // null.
                return prevOptions == null ? 0 : prevOptions.size();
            }

            @Override
            public int getNewListSize() {
                return nextOptions == null ? 0 : nextOptions.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                OptionSelectViewData.Option oldOption = prevOptions.get(oldItemPosition);
                OptionSelectViewData.Option newOption = nextOptions.get(newItemPosition);
                // Rows are matched by id, so an option whose label or selection changed but kept
                // its id is updated in place rather than removed and inserted again.
                return oldOption.getId() == newOption.getId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                OptionSelectViewData.Option oldOption = prevOptions.get(oldItemPosition);
                OptionSelectViewData.Option newOption = nextOptions.get(newItemPosition);
                // Relies on Option.equals; when it returns false the row is rebound through
                // onBindViewHolder, which is how the checkmark moves when the selection changes.
                return oldOption.equals(newOption);
            }
        });

        // Assigned before dispatching because the notify calls made by dispatchUpdatesTo lead to
        // getItemCount and binds that read mOptions. For example, old ids [1, 2, 3] and new ids
        // [1, 3] give one removal at position 1, after which getItemCount must already report 2.
        mOptions = nextOptions;

        diffResult.dispatchUpdatesTo(this);
    }

    // ADAPTER OVERRIDES

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // Buttons are built in code with a single line that is cut with an end ellipsis, so long
        // labels fit the fixed row height.
        StyledButton button = new StyledButton(context);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);

        int height = (int) context.getResources().getDimension(
                R.dimen.show_options_select_option_item_height);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);

        // The half-line top margin spaces each button from the one above it inside the list.
        lp.topMargin =
                (int) context.getResources().getDimension(R.dimen.common_line_half_separation);

        button.setLayoutParams(lp);

        return new OptionViewHolder(button);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        OptionSelectViewData.Option option = mOptions.get(position);

        StyledButton button = (StyledButton) holder.itemView;
        // Focusable and clickable are set on every bind, so each row can take focus from the
        // remote and be activated.
        button.setFocusable(true);
        button.setClickable(true);
        button.setAdjustDrawablesColor(true);

        Context context = button.getContext();

        String optionLabel = option.getLabel().getLocalizedString(context);

        // Display a checkmark next to the currently selected option.
        if (option.isSelected()) {
            BitmapDrawable selectedIcon =
                    (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp);

            // Align the checkmark on the right of the option button.
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, selectedIcon, null);
            // A negative padding equal to the icon's own width cancels the space TextView reserves
            // for a right drawable, so the label keeps its full width and the checkmark sits over
            // its right end. For example, an icon 48 px wide gives a padding of -48.
            button.setCompoundDrawablePadding(-selectedIcon.getIntrinsicWidth());
        } else {
            // Clears the icon and the padding, so a reused button never keeps the checkmark of a
            // previously selected option.
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            button.setCompoundDrawablePadding(0);
        }

        button.setText(optionLabel);

        bindOptionAction(button, option);
    }

    @Override
    public void onViewRecycled(OptionViewHolder holder) {
        super.onViewRecycled(holder);

        StyledButton button = (StyledButton) holder.itemView;
        // Resets drawables and padding on recycle, then disposes the tagged binding and clears the
        // tag. The next bindOptionAction then finds nothing to dispose, and a pooled view holds no
        // live action.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        button.setCompoundDrawablePadding(0);

        Disposable itemActionBinding = (Disposable) button.getTag(VIEW_TAG_ACTION_BINDING);
        if (itemActionBinding != null) {
            itemActionBinding.dispose();
            button.setTag(VIEW_TAG_ACTION_BINDING, null);
        }
    }

    @Override
    public int getItemCount() {
        return mOptions.size();
    }

    // CLASSES

    /**
     * View delegate for setting up actions associated with options.
     */
    public interface ActionDelegate {
        /**
         * Bind an action to occur when an option is selected.
         *
         * @param container Container view in which option resides.
         * @param option Option view data.
         *
         * @return Disposable binding for the action - implementations should ensure
         * bindings are disposed if {@link Disposable#dispose()} is invoked.
         */
        Disposable onBindOptionAction(View container, OptionSelectViewData.Option option);
    }
}
