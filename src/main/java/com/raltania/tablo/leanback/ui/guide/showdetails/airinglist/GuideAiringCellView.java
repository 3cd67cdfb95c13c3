/*
 * Draws one airing cell in the show-details list and animates its background colour, scale and
 * text colours as focus and selection change. The adapter calls setAiringProperties, which swaps
 * in a loading, error or ready content view inside the inflated cell container; the ready view is
 * reused and refilled in place. Focus and selection each have their own ValueAnimator, and both
 * write the shared mCurrent* colour fields, so a new animation starts from whatever the last frame
 * showed. While the cell is selected or its selection animation is running, focus animations are
 * not started; when a deselection animation finishes, it hands control back to the focus
 * animation.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.indicators.AiringCellStatusIndicator;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.types.Loaded;

public final class GuideAiringCellView extends FrameLayout {

    // Constants

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_airing_cell;

    private static final long FOCUS_ANIMATION_DURATION_MILLIS = 250;
    private static final long SELECTED_ANIMATION_DURATION_MILLIS = 150;
    /**
     * Both delays are zero, so the focus animation that follows a finished deselection is posted
     * to run on the next message-loop pass rather than inline inside the animator callback.
     */
    private static final long SELECTED_ANIMATION_START_DELAY = 0;
    private static final long FOCUS_ANIMATION_START_DELAY_AFTER_SELECTED = 0;
    /**
     * A focused cell grows 5% in width and 10% in height; for example, halfway through a focus-in
     * animation from scale 1 the cell is at 1.025 by 1.05.
     */
    private static final float FOCUS_SCALE_X = 1.05f;
    private static final float FOCUS_SCALE_Y = 1.10f;

    // Data members

    private int mRowBackgroundColorFocused;
    private int mRowBackgroundColorUnfocused;

    /**
     * The dark label colour is the same colour resource as the unfocused row background, so dark
     * text reads against the focused background but would vanish on an unfocused row.
     */
    private int mLabelTextColorLight;
    private int mLabelTextColorDark;

    /**
     * Current colours hold the values from the last animation frame and are the source values for
     * the next animation, so an interrupted animation continues smoothly from where it stopped.
     */
    private int mCurrentBackgroundColor;
    private int mCurrentLabelTextColor;
    private int mCurrentQualifierTextColor;

    /**
     * Each animator field is non-null only while that animation runs; the update listeners clear
     * it at fraction 1, and the cancel methods clear it otherwise.
     */
    private ValueAnimator mFocusAnimator;
    private ValueAnimator mSelectAnimator;

    private ViewGroup mCellContainer;
    private GuideAiringCellContentView mContentView;

    public GuideAiringCellView(Context context) {
        super(context);
        init();
    }

    public GuideAiringCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideAiringCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GuideAiringCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the cell layout into this view and starts it in the unfocused look: background top
     * colour, light label and light qualifier text.
     */
    private void init() {
        Context context = getContext();

        inflate(context, LAYOUT_RESOURCE_ID, this);

        mCurrentBackgroundColor = ContextCompat.getColor(context, R.color.tablo_background_top);

        mRowBackgroundColorFocused = ContextCompat.getColor(context, R.color.tablo_button_background_focused);
        mRowBackgroundColorUnfocused = ContextCompat.getColor(context, R.color.tablo_background_top);

        mLabelTextColorDark = ContextCompat.getColor(context, R.color.tablo_background_top);
        mLabelTextColorLight = ContextCompat.getColor(context, R.color.tablo_text_light);

        mCurrentLabelTextColor = mLabelTextColorLight;
        mCurrentQualifierTextColor = mLabelTextColorLight;


        mCellContainer = (ViewGroup) findViewById(R.id.cellContainer);
        // Clipping to the outline keeps the content views inside the container background's shape;
        // the call exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCellContainer.setClipToOutline(true);
        }
        ViewCompat.setElevation(mCellContainer, getResources().getDimension(R.dimen.common_elevation_delta));

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Children and padding are not clipped so the scaled-up focused cell and the container's
        // elevation can draw past this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Builds the content view for the loaded state and installs it only if its class differs from
     * the current one. For a ready state, createViewForProperties already refilled the existing
     * ready view, so the class check returns early with the new data shown; for repeated loading
     * or error states the fresh instance is discarded and the old one kept.
     */
    public void setAiringProperties(Loaded<GuideAiringElementViewData.Properties> properties) {
        GuideAiringCellContentView newContent = createViewForProperties(getContext(), properties);
        if (mContentView != null) {
            // If the content view hasn't changed, don't do anything
            if (newContent.getClass().equals(mContentView.getClass())) {
                return;
            }
            // Remove the old one otherwise
            mCellContainer.removeView(mContentView);
        }
        // A content view newly added here has had no animation frame yet, so it takes the colours
        // of the animation's current state.
        mContentView = newContent;
        // A new content view takes the current colours; later focus or selection animation frames
        // update them.
        mContentView.setLabelTextColor(mCurrentLabelTextColor);
        mContentView.setQualifierLabelTextColor(mCurrentQualifierTextColor);
        mCellContainer.addView(newContent);
    }

    // implement(android.view.View)

    @Override
    public void setSelected(boolean selected) {
        // The change must be measured before super.setSelected, because isSelected() reports the
        // new value afterwards.
        boolean selectedChanged = selected != isSelected();

        super.setSelected(selected);

        if (selectedChanged) {
            startSelectedAnimator(SELECTED_ANIMATION_DURATION_MILLIS);
        }
    }

    // Animation

    private void startSelectedAnimator(final long duration) {
        // Both animators are cancelled first so only one animation writes the shared colour and
        // scale fields at a time.
        cancelFocusAnimation();
        cancelSelectedAnimator();

        final int sourceBgColor = mCurrentBackgroundColor;
        // Selecting fades the row background to fully transparent; deselecting restores the opaque
        // unfocused colour.
        int destBgColor = isSelected() ? ColorUtils.setAlphaComponent(mRowBackgroundColorUnfocused, 0) : mRowBackgroundColorUnfocused;
        final int destBgColorConst = destBgColor;

        // Scale always returns to 1 in this animation, undoing any focus enlargement.
        final float sourceScaleX = getScaleX();
        final float sourceScaleY = getScaleY();

        final int sourceTextColor = mCurrentLabelTextColor;
        // Labels end light and qualifiers dark whether selecting or deselecting, the same text
        // colours as the unfocused focus state.
        final int destTextColor = mLabelTextColorLight;

        final int sourceQualifierTextColor = mCurrentQualifierTextColor;
        final int destQualifierTextColor = mLabelTextColorDark;

        mSelectAnimator = ValueAnimator.ofFloat(0, 1f);

        mSelectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                final float fraction = animator.getAnimatedFraction();

                int newBgColor = UiUtils.interpolateColor(sourceBgColor, destBgColorConst, fraction);
                mCurrentBackgroundColor = newBgColor;
                float newScaleX = MathUtil.lerp(sourceScaleX, 1f, fraction);
                float newScaleY = MathUtil.lerp(sourceScaleY, 1f, fraction);
                GradientDrawable bgDrawable = (GradientDrawable) mCellContainer.getBackground();
                bgDrawable.setColor(newBgColor);
                setScaleX(newScaleX);
                setScaleY(newScaleY);

                int newTextColor = UiUtils.interpolateColor(sourceTextColor, destTextColor, fraction);
                mCurrentLabelTextColor = newTextColor;

                int newQualifierTextColor = UiUtils.interpolateColor(sourceQualifierTextColor, destQualifierTextColor, fraction);
                mCurrentQualifierTextColor = newQualifierTextColor;

                if (mContentView != null) {
                    mContentView.setLabelTextColor(newTextColor);
                    mContentView.setQualifierLabelTextColor(newQualifierTextColor);
                    // The content view gets a selection progress of 0 to 1 when selecting and 1 to
                    // 0 when deselecting, so at fraction 0.3 it sees 0.3 or 0.7.
                    mContentView.onUpdateSelectedAppearance(isSelected() ? fraction : 1f - fraction);
                }

                // Clearing mSelectAnimator before posting matters because startFocusAnimation
                // refuses to run while that field is non-null; the deferred check then restores
                // the focus look only if the cell was not reselected meanwhile.
                if (fraction >= 1f) {
                    mSelectAnimator = null;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Ensure that we're still not selected after the delay.
                            if (!isSelected()) {
                                startFocusAnimation(FOCUS_ANIMATION_DURATION_MILLIS);
                            }
                        }
                    }, FOCUS_ANIMATION_START_DELAY_AFTER_SELECTED);
                }
            }
        });
        mSelectAnimator.setInterpolator(new DecelerateInterpolator());
        mSelectAnimator.setDuration(duration);
        if (mFocusAnimator == null) {
            mSelectAnimator.start();
        }
    }

    private void cancelSelectedAnimator() {
        if (mSelectAnimator != null) {
            mSelectAnimator.cancel();
            mSelectAnimator = null;
        }
    }

    // Event callbacks

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Runs on both gaining and losing focus; hasFocus() inside startFocusAnimation picks the
        // direction.
        startFocusAnimation(FOCUS_ANIMATION_DURATION_MILLIS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A zero duration sets the focus or unfocused look without a visible transition when the
        // cell is attached.
        startFocusAnimation(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Called before super so the cell's appearance is set to match its focus state while it is
        // still attached.
        startFocusAnimation(0);

        super.onDetachedFromWindow();
    }

    private void resetFocusAnimation() {
        cancelFocusAnimation();
        startFocusAnimation(0);
    }

    /**
     * Animates toward the look for the current focus state: focused means focused background,
     * scale 1.05 by 1.10, dark label and light qualifier; unfocused means unfocused background,
     * scale 1, light label and dark qualifier.
     */
    private void startFocusAnimation(long duration) {
        // Selection owns the appearance while selected or animating, so focus changes are ignored
        // then; the end of the selection animation calls back in here.
        if (isSelected() || mSelectAnimator != null) {
            return;
        }

        cancelFocusAnimation();

        final int sourceBgColor = mCurrentBackgroundColor;
        int newBgColor = hasFocus() ? mRowBackgroundColorFocused : mRowBackgroundColorUnfocused;
        final int destBgColor = newBgColor;

        final float sourceScaleX = getScaleX();
        final float destScaleX = hasFocus() ? FOCUS_SCALE_X : 1f;

        final float sourceScaleY = getScaleY();
        final float destScaleY = hasFocus() ? FOCUS_SCALE_Y : 1f;

        final int sourceTextColor = mCurrentLabelTextColor;
        final int destTextColor = hasFocus() ? mLabelTextColorDark : mLabelTextColorLight;

        final int sourceQualifierTextColor = mCurrentQualifierTextColor;
        final int destQualifierTextColor = hasFocus() ? mLabelTextColorLight : mLabelTextColorDark;

        mFocusAnimator = ValueAnimator.ofFloat(0, 1f);

        mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                final float fraction = animator.getAnimatedFraction();

                int newBgColor = UiUtils.interpolateColor(sourceBgColor, destBgColor, fraction);
                mCurrentBackgroundColor = newBgColor;
                float newScaleX = MathUtil.lerp(sourceScaleX, destScaleX, fraction);
                float newScaleY = MathUtil.lerp(sourceScaleY, destScaleY, fraction);

                GradientDrawable bgDrawable = (GradientDrawable) mCellContainer.getBackground();
                bgDrawable.setColor(newBgColor);

                setScaleX(newScaleX);
                setScaleY(newScaleY);

                int newTextColor = UiUtils.interpolateColor(sourceTextColor, destTextColor, fraction);
                mCurrentLabelTextColor = newTextColor;

                int newQualifierTextColor = UiUtils.interpolateColor(sourceQualifierTextColor, destQualifierTextColor, fraction);
                mCurrentQualifierTextColor = newQualifierTextColor;

                if (mContentView != null) {
                    mContentView.setLabelTextColor(newTextColor);
                    mContentView.setQualifierLabelTextColor(newQualifierTextColor);
                }

                // The field is cleared only when a frame reaches the end; a cancelled animator is
                // cleared by cancelFocusAnimation instead.
                if (animator.getAnimatedFraction() >= 1f) {
                    mFocusAnimator = null;
                }
            }
        });
        mFocusAnimator.setDuration(duration);
        mFocusAnimator.start();
    }

    private void cancelFocusAnimation() {
        if (mFocusAnimator != null) {
            mFocusAnimator.cancel();
            mFocusAnimator = null;
        }
    }

    // Subview creation

    private GuideAiringCellContentView createViewForProperties(Context context, Loaded<GuideAiringElementViewData.Properties> loadedProperties) {
        // Loading is tested before error, so a value reporting both shows the loading view.
        if (loadedProperties.isLoading()) {
            return new GuideAiringCellLoadingView(context);
        } else if (loadedProperties.isError()) {
            return new GuideAiringCellErrorView(context);
        } else {
            GuideAiringElementViewData.Properties properties = loadedProperties.getValue();

            GuideAiringCellReadyView readyView;

            // Reuse the current ready view if there is one
            if (mContentView instanceof GuideAiringCellReadyView) {
                readyView = (GuideAiringCellReadyView) mContentView;
            } else {
                readyView = new GuideAiringCellReadyView(context);
            }

            // Refilling happens here even for a reused view, which is why setAiringProperties can
            // return early and still show current data.
            applyValuesToReadyView(readyView, properties);

            return readyView;
        }
    }

    private void applyValuesToReadyView(GuideAiringCellReadyView readyView,
                                        GuideAiringElementViewData.Properties properties) {
        readyView.setNumber(properties.getNumber());
        readyView.setTitle(properties.getTitle().getLocalizedString(getContext()));
        readyView.setQualifiers(properties.getQualifiers());
        readyView.setAirDate(properties.getAirDate());
        readyView.setNowPlaying(properties.isBroadcasting());
        readyView.setScheduleState(indicatorStateForSchedule(properties.getScheduleState()));
    }

    /**
     * Maps the view-data schedule state one to one onto the status indicator's states; a value
     * outside these three cases throws IllegalArgumentException, and a null state throws
     * NullPointerException from the switch.
     */
    private static AiringCellStatusIndicator.State indicatorStateForSchedule(GuideAiringElementViewData.Properties.ScheduleState scheduleState) {
        switch (scheduleState) {
            case UNSCHEDULED:
                return AiringCellStatusIndicator.State.UNSCHEDULED;
            case SCHEDULED:
                return AiringCellStatusIndicator.State.SCHEDULED;
            case CONFLICT:
                return AiringCellStatusIndicator.State.CONFLICT;
            default:
                throw new IllegalArgumentException("Unknown ScheduleState: " + scheduleState);
        }
    }

}
