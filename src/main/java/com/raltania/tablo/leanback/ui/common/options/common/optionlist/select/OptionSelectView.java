/*
 * A full-screen panel showing a title, an HTML description, a background image and a vertical list
 * of options backed by OptionAdapter. setViewData fills the texts, passes the options to the
 * adapter's diff, and scrolls to the selected option on first load. Focus stays vertical:
 * horizontal moves are swallowed, and vertical searches and focus requests go first to a
 * ChildFocusHelper whose only child is the list. Key events reach an optional DispatchKeyDelegate
 * before the default handling, and per-option actions are passed on to the adapter through
 * setActionDelegate.
 */
package com.raltania.tablo.leanback.ui.common.options.common.optionlist.select;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.HtmlCompat;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.common.options.common.optionlist.OptionAdapter;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;

import java.net.URL;
import java.util.List;

public final class OptionSelectView extends RelativeLayout {
    // CONSTANTS

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_option_select;

    /**
     * Each constructor ends in init, so the child views and the adapter exist before any setter is
     * called.
     */
    public OptionSelectView(Context context) {
        super(context);
        init();
    }

    public OptionSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OptionSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OptionSelectView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    // OVERRIDES

    @Override
    public View focusSearch(View focused, int direction) {
        // Returning null for left and right keeps focus where it is, so focus cannot leave the
        // panel sideways.
        if (ViewUtil.isHorizontalFocusDirection(direction)) {
            // Consume horizontal focus direction.
            return null;
        }

        // Vertical moves go to the focus helper first; the normal search through the parent runs
        // only when the helper returns null.
        View nextFocusableView = mFocusHelper.focusSearch(focused, direction);
        if (nextFocusableView != null) {
            return nextFocusableView;
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // A focus request entering the panel goes to the helper first, which can direct it into
        // the list; the default descendant order runs only if the helper does not take it.
        boolean requestedFocus =
                mFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect);

        if (requestedFocus) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the delegate returns true the key counts as consumed, and the default dispatch
        // never sees it.
        if (mDispatchKeyDelegate != null && mDispatchKeyDelegate.dispatchKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // PRIVATE

    private BackgroundImageView mBackground;

    private TextView mTitle;
    private TextView mDescription;

    private VerticalRecyclerView mRecyclerView;
    private OptionAdapter mOptionAdapter;

    private ChildFocusHelper mFocusHelper;

    private DispatchKeyDelegate mDispatchKeyDelegate;

    // ATTRIBUTES

    public void setDispatchKeyDelegate(DispatchKeyDelegate dispatchKeyDelegate) {
        mDispatchKeyDelegate = dispatchKeyDelegate;
    }

    public void setActionDelegate(OptionAdapter.ActionDelegate delegate) {
        // Forwards to the adapter, which disposes all existing action bindings and rebinds the
        // visible rows with the new delegate.
        mOptionAdapter.setActionDelegate(delegate);
    }

    public void setBackgroundImage(Optional<URL> imageUrl) {
        mBackground.setImageFromURL(imageUrl.orNull());
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setDescription(String description) {
        // Parses the text as HTML before display, so markup in the description is shown as
        // formatted text.
        setDescription(HtmlCompat.fromHtml(description));
    }

    public void setDescription(Spanned description) {
        mDescription.setText(description);
    }

    public void setViewData(OptionSelectViewData optionViewData) {
        String title = optionViewData.getTitle().getLocalizedString(getContext());
        String description = optionViewData.getDescription().getLocalizedString(getContext());

        setTitle(title);
        setDescription(description);

        mOptionAdapter.setViewData(optionViewData.getOptions());
        // Runs after the adapter has received the new list, so the selected position it reads
        // belongs to the current options.
        scrollToSelectedOption();
    }

    // PRIVATE

    private void init() {
        // Inflating comes first so the findViewById calls below can find the layout's children.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.fragment_background_default));

        // The delegate reads mRecyclerView each time it is asked, not when it is created, so it
        // can be built before that field is assigned further down.
        ChildFocusHelper.Delegate childFocusHelperDelegate = new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                return Lists.newArrayList(mRecyclerView);
            }
        };

        mFocusHelper = new ChildFocusHelper(this, childFocusHelperDelegate);
        mFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);

        mBackground = findViewById(R.id.backgroundView);
        mTitle = findViewById(R.id.title);
        mDescription = findViewById(R.id.description);

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setFocusWindowToCenter(false);

        mOptionAdapter = new OptionAdapter();

        // The adapter is created here, and setActionDelegate and setViewData depend on it
        // existing.
        mRecyclerView.setAdapter(mOptionAdapter);
    }

    private void scrollToSelectedOption() {
        int selectedPosition = mOptionAdapter.getSelectedOptionPosition();

        if (selectedPosition != RecyclerView.NO_POSITION) {
            // Scrolls only while the list reports no selected position, so later setViewData calls
            // do not move the user's place. When no option is selected, nothing scrolls.
            if (mRecyclerView.getSelectedPosition() == RecyclerView.NO_POSITION) {
                mRecyclerView.smoothScrollToPosition(selectedPosition);
            }
        }
    }
}
