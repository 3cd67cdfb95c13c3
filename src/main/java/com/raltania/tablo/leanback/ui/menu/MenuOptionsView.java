/*
 * A FrameLayout that inflates a vertical RecyclerView of menu options and wraps MenuOptionAdapter
 * with selection and focus handling. Each click that passes the adapter's HOME filter is recorded
 * as the selected option before being forwarded to this view's own listener. When focus enters the
 * view, it goes to the selected option's row if a bound view for it can be found, otherwise to the
 * recycler. An item decoration spaces the rows and leaves a wider gap after the last option of
 * each section.
 */
package com.raltania.tablo.leanback.ui.menu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;

import java.util.List;

public final class MenuOptionsView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_menu_options;

    private VerticalRecyclerView mOptionsRecycler;

    private MenuOptionAdapter mOptionAdapter;
    private @Nullable MenuOptionView.OnOptionClickedListener mOnOptionClickedListener;
    private @Nullable OptionData mSelectedOption;

    public MenuOptionsView(Context context) {
        super(context);
        init();
    }

    public MenuOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MenuOptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mOptionAdapter = new MenuOptionAdapter();
        // Depends on the layout inflated above containing optionsRecycler.
        mOptionsRecycler = findViewById(R.id.optionsRecycler);
        mOptionsRecycler.setAdapter(mOptionAdapter);
        // Together with setClipChildren(false) on this view, lets rows scaled to 1.2 by
        // MenuOptionView draw outside their bounds.
        mOptionsRecycler.setClipChildren(false);

        mOptionAdapter.setOnOptionClickedListener(new MenuOptionView.OnOptionClickedListener() {
            @Override
            public void onOptionClicked(OptionData optionData) {
                // Recorded before forwarding so the listener can already read it through
                // getSelectedOption.
                mSelectedOption = optionData;
                if (mOnOptionClickedListener != null) {
                    mOnOptionClickedListener.onOptionClicked(optionData);
                }
            }
        });

        mOptionsRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                    RecyclerView.State state) {
                final int pos = parent.getChildAdapterPosition(view);
                // Views with no adapter position, such as ones being removed, get no offset from
                // this decoration.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                OptionData option = mOptionAdapter.itemAt(pos);
                outRect.bottom = calculateMarginBottom(option.isLastInSection());
            }
        });
        setClipChildren(false);
    }

    public void setOptionListMarginTop(int marginTop) {
        // The cast relies on the recycler sitting directly in this FrameLayout, so its params are
        // FrameLayout.LayoutParams; setLayoutParams triggers a new layout.
        LayoutParams layoutParams = (LayoutParams) mOptionsRecycler.getLayoutParams();
        layoutParams.topMargin = marginTop;
        mOptionsRecycler.setLayoutParams(layoutParams);
    }

    private int calculateMarginBottom(boolean isSectionEnd) {
        int resId = isSectionEnd
                ? R.dimen.main_menu_section_margin_bottom
                : R.dimen.main_menu_item_margin_bottom;

        // getDimension returns pixels as a float and the cast truncates, so 24.75 becomes 24.
        return (int) getResources().getDimension(resId);
    }

    public void setOnOptionClickedListener(
            @Nullable MenuOptionView.OnOptionClickedListener onOptionClickedListener) {
        mOnOptionClickedListener = onOptionClickedListener;
    }

    public void setOptions(List<OptionData> optionsData) {
        mOptionAdapter.setOptions(optionsData);
    }

    public @Nullable OptionData getSelectedOption() {
        return mSelectedOption;
    }

    public void uncheckAllOptions() {
        mOptionAdapter.uncheckAllOptions();
    }

    public void checkOption(OptionData option) {
        mOptionAdapter.checkOption(option);
        // The position comes from an equals-based lookup, so the list scrolls only when an equal
        // option is in the current list.
        final int position = mOptionAdapter.findPositionOfOption(option);
        if (position == -1) {
            return;
        }
        mOptionsRecycler.scrollToPosition(position);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Fallback order: the selected option's view, then the recycler, then the default
        // FrameLayout search.
        final View selectedOptionView = findSelectedOptionView();
        if (selectedOptionView != null) {
            if (selectedOptionView.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }

        if (mOptionsRecycler.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    private @Nullable View findSelectedOptionView() {
        if (mSelectedOption == null) {
            return null;
        }

        // Scroll to the selected option if its view is not bound
        View selectedOptionView = mOptionAdapter.findViewForOption(mSelectedOption);
        if (selectedOptionView == null) {
            final int position = mOptionAdapter.findPositionOfOption(mSelectedOption);
            if (position == -1) {
                return null;
            }
            mOptionsRecycler.scrollToPosition(position);
        }
        // The second lookup finds the view only if it is bound by now; otherwise null comes back
        // and focus falls through to the recycler.
        return mOptionAdapter.findViewForOption(mSelectedOption);
    }
}
