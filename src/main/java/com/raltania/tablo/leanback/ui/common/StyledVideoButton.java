/*
 * Shows a rounded, focusable TV button that loads a background image from a URL with Glide and
 * fades a loading indicator, a dimmer and a play icon over it by changing their alpha. Focus
 * changes, click keys and the enabled state go to a ButtonAppearanceHelper. The helper calls back
 * through animateTo with a target background colour and elevation, which the button animates onto
 * its RoundedGradientDrawable background and onto itself. setBackgroundImageUrl resets the
 * overlays before each load, and the Glide listener reveals the dimmer and play icon when the
 * image arrives. Detaching cancels any pending load.
 */
package com.raltania.tablo.leanback.ui.common;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.ButtonAppearanceHelper;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.util.KeyEventUtil;

public class StyledVideoButton extends RelativeLayout implements ButtonAppearanceHelper.Listener {

    /**
     * Length in milliseconds of the focus scale and the dimmer fades; the loading indicator and
     * play icon fades use the default duration.
     */
    private static final long ANIMATION_DURATION = 150;
    private static final int LAYOUT_RESOURCE_ID = R.layout.styled_video_button_layout;

    private View mDimmer;
    private ImageView mLoadingImage;
    private ImageView mBackgroundImage;
    private ImageView mPlayIcon;
    private ButtonAppearanceHelper mButtonAppearanceHelper;
    /**
     * Holds the latest colour and elevation animation so the next appearance change can cancel it
     * before starting its own.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Set only while a Glide load for the background may still be pending; cancelImageRequest
     * clears the load and resets this to null.
     */
    private RequestManager mImageRequestManager;

    public StyledVideoButton(Context context) {
        super(context);
        init();
    }

    public StyledVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StyledVideoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public StyledVideoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // The layout is inflated into this view first, so the findViewById lookups below can find
        // its children.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        Resources resources = getResources();

        // The helper is created before the background drawable because its unfocused colour gives
        // the drawable its starting fill.
        mButtonAppearanceHelper = new ButtonAppearanceHelper(getContext(), this, isInEditMode());

        mLoadingImage = findViewById(R.id.loadStateIndicator);
        mBackgroundImage = findViewById(R.id.background_image);
        mPlayIcon = findViewById(R.id.play_icon);
        mDimmer = findViewById(R.id.dimmer);

        // Starting state for a button with no image yet: loading indicator shown, dimmer and play
        // icon hidden.
        mLoadingImage.setAlpha(1.0f);
        mDimmer.setAlpha(0.0f);
        mPlayIcon.setAlpha(0.0f);

        RoundedGradientDrawable roundedGradientDrawable = new RoundedGradientDrawable();
        roundedGradientDrawable.setColor(mButtonAppearanceHelper.getUnfocusedBackgroundColor());
        roundedGradientDrawable.setCornerRadius(resources.getDimension(R.dimen.common_button_corner_radius));
        // The background has to stay a RoundedGradientDrawable, because setRoundedBackgroundColor
        // and getRoundedBackgroundColor both cast getBackground() to that type.
        setBackground(roundedGradientDrawable);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, children such as the background image are clipped to the outline of the
            // rounded background.
            setClipToOutline(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops a load that finishes after detach from touching the overlays.
        cancelImageRequest();

        //make sure the play icon doesn't keep the alpha it had for a previous image

        hidePlayIcon();

        super.onDetachedFromWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mButtonAppearanceHelper.setEnabled(enabled);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEventUtil.isClick(keyCode)) {
            mButtonAppearanceHelper.onClickDown();
            // While a click key is held, the dimmer goes fully opaque; onKeyUp brings it back to
            // the 0.4 resting level.
            showDimmer(1.0f);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEventUtil.isClick(keyCode)) {
            mButtonAppearanceHelper.onClickUp();
            showDimmer();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        mButtonAppearanceHelper.onFocusChanged(gainFocus);
        // A focused button grows by 5%; for example, a 200 px wide button scales to 210 px over
        // ANIMATION_DURATION.
        float scale = (gainFocus ? 1.05f : 1.0f);

        animate().scaleX(scale)
                .scaleY(scale)
                .setDuration(ANIMATION_DURATION)
                .start();
    }

    @Override
    public void animateTo(ButtonAppearanceHelper.Appearance appearance, long duration) {
        // In the layout editor, the appearance is applied at once instead of being animated.
        if (isInEditMode()) {
            applyImmediately(appearance.getTextColor(), appearance.getBackgroundColor(), appearance.getElevation());
        }
        else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Cancelling the previous set keeps two animators from driving the colour and
                // elevation at the same time.
                if(mAnimatorSet != null) {
                    mAnimatorSet.cancel();
                }

                mAnimatorSet = new AnimatorSet();

                // The colour starts from the drawable's current value, read through
                // getHackedColor, so an interrupted change continues from where it stopped. The
                // property name is resolved to setRoundedBackgroundColor, so that method must keep
                // its name.
                mAnimatorSet
                        .play(ObjectAnimator.ofArgb(this, "roundedBackgroundColor", getRoundedBackgroundColor(), appearance.getBackgroundColor()).setDuration(duration))
                        .with(ObjectAnimator.ofFloat(this, "elevation", getElevation(), appearance.getElevation()).setDuration(duration));

                mAnimatorSet.start();
            }
            else {
                // Below API 21, elevation is not set and the colour changes without animation.
                setRoundedBackgroundColor(appearance.getBackgroundColor());
            }
        }
    }

    private void applyImmediately(int textColor, int backgroundColor, float elevation) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setRoundedBackgroundColor(backgroundColor);
            setElevation(elevation);
        }
        else {
            setRoundedBackgroundColor(backgroundColor);
        }
    }

    public void setRoundedBackgroundColor(@ColorInt int roundedBackgroundColor) {
        // Throws ClassCastException if the background has been replaced by a different drawable
        // type.
        RoundedGradientDrawable backgroundDrawable = (RoundedGradientDrawable)getBackground();
        backgroundDrawable.setColor(roundedBackgroundColor);
    }

    private int getRoundedBackgroundColor() {
        RoundedGradientDrawable backgroundDrawable = (RoundedGradientDrawable)getBackground();
        return backgroundDrawable.getHackedColor();
    }

    private void cancelImageRequest(){
        if(mImageRequestManager != null) {
            // Clearing by target view cancels the load and frees whatever Glide has placed into
            // mBackgroundImage.
            mImageRequestManager.clear(mBackgroundImage);
            mImageRequestManager = null;
        }
    }

    public void setBackgroundImageUrl(String url){
        // Any earlier request is cancelled first so that its result cannot replace the image
        // requested here.
        cancelImageRequest();

        //set default image
        if (url == null) {
            mBackgroundImage.setImageDrawable(null);
        } else {
            mBackgroundImage.setImageDrawable(null);

            // While the image loads, the indicator is shown and the dimmer and play icon are
            // hidden; onResourceReady swaps them back.
            showLoadingIndicator();
            hideDimmer();
            hidePlayIcon();

            mImageRequestManager = Glide.with(getContext());
            mImageRequestManager.load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On failure the overlays are left as they are, so the loading
                            // indicator stays visible and no play icon appears. Returning false
                            // lets Glide handle the failure in its usual way.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            hideLoadingIndicator();
                            showDimmer();
                            showPlayIcon();
                            // Returning false lets Glide still place the drawable into
                            // mBackgroundImage with the cross-fade.
                            return false;
                        }
                    })
                    .into(mBackgroundImage);
        }
    }

    private void hideLoadingIndicator(){
        mLoadingImage.animate().alpha(0.0f).start();
    }

    private void showLoadingIndicator(){
        mLoadingImage.animate().alpha(1.0f).start();
    }

    private void hidePlayIcon(){
        mPlayIcon.animate().alpha(0.0f).start();
    }

    private void showPlayIcon(){
        mPlayIcon.animate().alpha(1.0f).start();
    }

    private void hideDimmer(){
        mDimmer.animate().alpha(0.0f).setDuration(ANIMATION_DURATION).start();
    }

    private void showDimmer() {
        showDimmer(0.4f);
    }

    /**
     * Fades from the dimmer's current alpha to the given value. 0.4 is the level after an image
     * loads or a click key is released, and 1.0 is used while a click key is held.
     */
    private void showDimmer(float alpha){
        mDimmer.clearAnimation();
        mDimmer.animate().alpha(alpha).setDuration(ANIMATION_DURATION).start();
    }
}
