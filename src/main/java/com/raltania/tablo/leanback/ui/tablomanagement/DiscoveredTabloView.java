/*
 * Renders one discovered device as a focusable card showing its name, a device image, a connect
 * button and, in debug builds, its server ID. The layout is inflated once in init, which also
 * gives the card a rounded background and its resting elevation. applyTabloData fills in the
 * contents each time the adapter binds an item. onFocusChanged scales the card up and raises its
 * elevation when it gains focus, and reverses both when it loses focus. The card itself takes
 * focus; the connect button inside only mirrors the card's focus state in its appearance.
 */
package com.raltania.tablo.leanback.ui.tablomanagement;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.tablo.TabloDeviceImage;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.tablomanagement.ReachableTabloViewData;

public class DiscoveredTabloView extends RelativeLayout {
    /**
     * Length in milliseconds of both the scale animation and the elevation animation in
     * onFocusChanged.
     */
    public static final long CROSSFADE_DURATION = 350;
    /**
     * The elevation for the focused state
     */
    private static final float FOCUSED_ELEVATION_DIP = 8f;
    /**
     * The elevation for the normal state
     */
    private static final float NORMAL_ELEVATION_DIP = 4f;
    private RelativeLayout mRoot;
    private RelativeLayout mCardView;
    private ImageView mTabloImage;
    private TextView mTabloName;
    private StyledButton mConnectButton;
    private TextView mServerID;

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_discovered_tablo;

    /**
     * Each constructor chains down to the four-argument one, so init runs once whichever
     * constructor the framework calls.
     */
    public DiscoveredTabloView(Context context) {
        this(context, null);
    }

    public DiscoveredTabloView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoveredTabloView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DiscoveredTabloView(final Context context, final AttributeSet attrs,
                               final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflates into this view itself, so the layout's children become children of this
        // RelativeLayout and the findViewById lookups below can resolve them.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        final Resources resources = getResources();

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Blocking descendants keeps D-pad focus on the card as a whole. The connect button does
        // not take focus itself; it gets its focused look through applyFocusAppearance instead.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        mRoot = (RelativeLayout) findViewById(R.id.root_container);
        mCardView = (RelativeLayout) findViewById(R.id.card_view);
        mTabloImage = (ImageView) findViewById(R.id.imageView);
        mTabloName = (TextView) findViewById(R.id.tabloName);
        mConnectButton = findViewById(R.id.connectButton);
        mServerID = findViewById(R.id.serverID);

        int color = ContextCompat.getColor(getContext(), R.color.tablo_background_top);
        RoundedGradientDrawable drawable = new RoundedGradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(resources.getDimension(R.dimen.common_button_corner_radius));
        mCardView.setBackground(drawable);

        // Sets the resting elevation up front, so an unfocused card starts at the same value the
        // focus-loss animation ends on.
        setCellElevation(getNormalElevationPixels());

        // The server ID view is made visible only in debug builds; otherwise it keeps the
        // visibility set in the layout.
        if (AppConfig.isDebug()) {
            mServerID.setVisibility(VISIBLE);
        }
    }

    /**
     * Update the contents of the cell view
     */
    public void applyTabloData(@Nullable final ReachableTabloViewData viewData) {
        // The name and image fall back to an empty string and a fixed drawable when viewData is
        // null.
        String tabloName = "";
        int tabloImage = R.drawable.ic_tablo_render_dual;
        if (viewData != null) {
            tabloName = viewData.getName();
            tabloImage = TabloDeviceImage.imageResourceForTablo(viewData.getTabloInfo());
        }
        mTabloName.setText(tabloName);
        mTabloImage.setImageResource(tabloImage);
        mServerID.setText(viewData.getTabloInfo().getServerID());
        final boolean isLocal = viewData.getTabloInfo().isLocal();
        final boolean incompatibleRemote = !viewData.getTabloInfo().isReachableRemotely();
        // A non-local device gets the remote label, and its button is enabled only when
        // isReachableRemotely() is true; for example, a non-local device reporting false shows a
        // disabled remote connect button. A local device gets the plain label with the button
        // enabled.
        if(!isLocal) {
            mConnectButton.setText(getContext().getString(R.string.common_connect_remote));
            mConnectButton.setEnabled(!incompatibleRemote);
        } else {
            mConnectButton.setText(getContext().getString(R.string.common_connect));
            mConnectButton.setEnabled(true);
        }
    }

    @Override
    protected void onFocusChanged(final boolean hasFocus, final int direction,
                                  final Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);

        //
        // Animate scale
        //

        final float scale = hasFocus ? 1.1f : 1.0f;
        // Scales the whole root to 110% on focus and back to 100% on blur. The animator starts
        // from the current scale, so a quick focus change reverses smoothly.
        mRoot.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(CROSSFADE_DURATION)
                .start();

        //
        // Animate elevation
        //

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Start and end swap with the focus direction: gaining focus goes from the 4 dp normal
            // elevation to 8 dp, and losing it goes from 8 dp back to 4 dp. Both values are
            // converted to pixels for the current density.
            final float startElevation = hasFocus ? getNormalElevationPixels()
                    : getFocusedElevationPixels();
            final float endElevation = hasFocus ? getFocusedElevationPixels()
                    : getNormalElevationPixels();
            // No property targets are set on this animator, so it only drives the timing. The
            // update listener applies the elevation itself from the animated fraction; for
            // example, halfway through, 0.5 is passed to MathUtil.lerp together with the start and
            // end values.
            mCardView.animate()
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final float animatedFraction = animation.getAnimatedFraction();
                            final float animatedElevation =
                                    MathUtil.lerp(startElevation, endElevation, animatedFraction);
                            setCellElevation(animatedElevation);
                        }
                    })
                    .setDuration(CROSSFADE_DURATION)
                    .start();
        }
        // Runs on every focus change, including on older SDKs where the elevation animation is
        // skipped.
        mConnectButton.applyFocusAppearance(hasFocus);
    }

    /**
     * A helper method to return the elevation (in pixels) for normal state
     */
    private float getNormalElevationPixels() {
        return UiUtils.convertDpToPixel(getContext(), NORMAL_ELEVATION_DIP);
    }

    /**
     * A helper method to return the elevation (in pixels) for focused state
     */
    private float getFocusedElevationPixels() {
        return UiUtils.convertDpToPixel(getContext(), FOCUSED_ELEVATION_DIP);
    }

    /**
     * A helper method to set the elevation of the card base
     */
    private void setCellElevation(final float elevation) {
        // All elevation changes go through here and apply to the inner card view, not to this
        // outer view.
        mCardView.setElevation(elevation);
    }
}
