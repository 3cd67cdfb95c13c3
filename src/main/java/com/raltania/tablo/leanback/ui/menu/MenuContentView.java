package com.raltania.tablo.leanback.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;

/**
 * A simple view used inside {@link MenuFragmentView}. Displays a dim overlay over the
 * menu content.
 */
public final class MenuContentView extends FrameLayout {

    private View mContentDimmer;

    /**
     * Inflated into this view itself, so the layout must supply the contentDimmer and
     * contentFragment ids.
     */
    private static final int LAYOUT_RESOURCE_ID = R.layout.menu_content_view;

    public MenuContentView(@NonNull Context context) {
        super(context);
        init();
    }

    public MenuContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MenuContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every constructor ends here, so mContentDimmer is set before any dimmer getter or setter
        // can run.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mContentDimmer = findViewById(R.id.contentDimmer);
    }

    /**
     * Sets the alpha of the dim overlay shown in this view.
     */
    public void setDimmerAlpha(float alpha) { mContentDimmer.setAlpha(alpha); }

    /**
     * Gets the alpha of the dim overlay shown in this view.
     */
    public float getDimmerAlpha() { return mContentDimmer.getAlpha(); }

    /**
     * Gets the resource ID that can be used to place a {@link Fragment} view inside this
     * {@link MenuContentView}.
     */
    public int getContentFragmentContainerId() {
        // A fixed id from the inflated layout, not generated per instance, so only one content
        // fragment container exists per MenuContentView.
        return R.id.contentFragment;
    }


}
