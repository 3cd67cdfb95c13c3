/*
 * Lays out the settings screen: the device name, the device image, a vertical list of sections and
 * a hint line. setViewData fills the name, sections and image from SettingsViewData. The section
 * adapter and a global focus listener are attached only while the view is in a window. The
 * listener sets the hint from whichever section row holds focus. A Back key press first tries to
 * move focus to the left before normal dispatch.
 */
package com.raltania.tablo.leanback.ui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltania.common.HtmlCompat;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.settings.sectionlist.SectionListAdapter;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.SectionRow;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;
import com.raltania.tablo.ui.tablo.TabloDeviceImage;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsViewData;

public final class SettingsFragmentView extends FrameLayout {

    // region Views

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_settings;

    private TextView mTabloName;
    private ImageView mDeviceImage;
    private TextView mHintMessage;

    private VerticalRecyclerView mSectionRecyclerView;

    // endregion Views

    // region Adapters

    private SectionListAdapter mSectionListAdapter;

    // endregion Adapters

    public SettingsFragmentView(Context context) {
        // Every constructor calls init, so the layout is inflated and the child views are found
        // however the view is created.
        super(context);
        init();
    }

    public SettingsFragmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsFragmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SettingsFragmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing this as the root attaches the layout's children directly to this FrameLayout, so
        // the findViewById calls below search them.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mTabloName = (TextView)findViewById(R.id.tabloName);
        mDeviceImage = (ImageView)findViewById(R.id.deviceImage);
        mHintMessage = (TextView)findViewById(R.id.actionHint);

        mSectionRecyclerView = (VerticalRecyclerView)findViewById(R.id.sectionRecyclerView);
        // The adapter exists from construction but is set on the list only on attach, so
        // setViewData can fill it before the view is attached.
        mSectionListAdapter = new SectionListAdapter();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener is added here and removed in onDetachedFromWindow, so it is only active
        // while this view is attached.
        getViewTreeObserver().addOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
        mSectionRecyclerView.setAdapter(mSectionListAdapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);

        // Clearing the adapter on detach unhooks it from the list. The same adapter, with its
        // sections, is set again on the next attach.
        mSectionRecyclerView.setAdapter(null);

        super.onDetachedFromWindow();
    }

    /**
     * The hint is chosen in this order: the focused view itself if it is a SectionRow, then a
     * parent SectionRow found by ViewUtil, else empty text. For example, focus on a child inside a
     * row shows that row's hint.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener mOnGlobalFocusChangeListener =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // A null new focus clears the hint instead of keeping the last row's text.
            if (newFocus == null) {
                mHintMessage.setText("");
                return;
            }

            if (newFocus instanceof SectionRow) {
                final String hintMessage = ((SectionRow) newFocus).getHintMessage();
                // The hint string is read as HTML, so markup in it is rendered rather than shown
                // as plain text.
                mHintMessage.setText(HtmlCompat.fromHtml(hintMessage));
                return;
            }

            final SectionRow sectionRow = ViewUtil.findFirstParentWithInterface(newFocus, SectionRow.class);
            if (sectionRow != null) {
                final String hintMessage = sectionRow.getHintMessage();
                mHintMessage.setText(HtmlCompat.fromHtml(hintMessage));
                return;
            }

            mHintMessage.setText("");
        }
    };

    /**
     * Each call replaces the name, the section list and the image. The image resource is picked
     * from the device type by TabloDeviceImage.
     */
    public void setViewData(SettingsViewData viewData) {
        mTabloName.setText(viewData.getTabloName());
        mSectionListAdapter.setSections(viewData.getSections());

        final int imageResource = TabloDeviceImage.imageResourceForTablo(viewData.getTabloType());
        mDeviceImage.setImageResource(imageResource);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a Back key down is handled here, and every other key goes through normal dispatch.
        if (!KeyEventUtil.isBack(event, KeyEvent.ACTION_DOWN)) {
            return super.dispatchKeyEvent(event);
        }

        if (hasFocus()) {
            // Back moves focus to the view on the left.
            final View focusedChild = getFocusedChild();
            // The search starts from the focused direct child of this layout. If no view lies to
            // the left, or it refuses focus, the event falls through to super.
            final View targetView = focusSearch(focusedChild, View.FOCUS_LEFT);

            if (targetView != null && targetView.requestFocus(View.FOCUS_LEFT)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

}
