/*
 * Lays out at most two child panels around a vertical guideline whose x position follows the
 * channel scan state. The first child ends at the guideline, and the last child is centred in the
 * space to its right. State changes either animate the guideline, requesting a layout on every
 * frame, or set it at once; because measure and layout both read it, each change reflows both
 * panels. The guideline sits at half the width for EDITING and at 0 for SCANNING.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.raltania.common.utils.MathUtil;

public final class ChannelScanPanelLayout extends FrameLayout {

  /**
   * Sentinel meaning the guideline is unresolved; onMeasure replaces it with half the measured
   * width.
   */
  private static final int UNSET_POSITION = Integer.MIN_VALUE;

  private ValueAnimator mAnimator;
  private ChannelScanFragmentView.State mState = ChannelScanFragmentView.State.EDITING;

  private int mGuidelineX = UNSET_POSITION;

  public ChannelScanPanelLayout(Context context) {
    super(context);
    init();
  }

  public ChannelScanPanelLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ChannelScanPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public ChannelScanPanelLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  public void setState(ChannelScanFragmentView.State state) {
    if (state == mState) {
      return;
    }

    setStateInternal(state);
    animateStateChange(state);
  }

  /**
   * EDITING resets to the sentinel so the next measure recomputes the midpoint from the current
   * width; SCANNING pins the guideline to 0.
   */
  public void setStateImmediate(ChannelScanFragmentView.State state) {
    cancelAnimation();
    setStateInternal(state);

    {
      final boolean isEditing = state == ChannelScanFragmentView.State.EDITING;
      mGuidelineX = isEditing ? UNSET_POSITION : 0;
    }

    requestLayout();
  }

  private void setStateInternal(ChannelScanFragmentView.State state) {
    mState = state;
  }

  private void animateStateChange(ChannelScanFragmentView.State state) {
    cancelAnimation();

    final int guidelineInitialPosition = calculateGuidelineInitialXPositionForState(state);
    final int guidelineTargetPosition = calculateGuidelineTargetXPositionForState(state);

    mAnimator = ValueAnimator.ofFloat(0, 1);
    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        final float fraction = animator.getAnimatedFraction();

        {
          // Interpolates from the guideline's position when the animation began, so a reversed
          // transition starts from where the panels are.
          mGuidelineX = MathUtil.lerp(guidelineInitialPosition,
              guidelineTargetPosition, fraction);
        }

        requestLayout();
      }
    });

    mAnimator.setInterpolator(new AccelerateInterpolator());
    mAnimator.start();
  }

  private int calculateGuidelineTargetXPositionForState(ChannelScanFragmentView.State newState) {
    // Example: a measured width of 1920 gives a target of 960 for EDITING and 0 for SCANNING.
    return newState == ChannelScanFragmentView.State.SCANNING? 0 : getMeasuredWidth() / 2;
  }

  private int calculateGuidelineInitialXPositionForState(ChannelScanFragmentView.State newState) {
    return mGuidelineX;
  }

  private void cancelAnimation() {
    if (mAnimator != null) {
      mAnimator.cancel();
      mAnimator = null;
    }
  }

  private void endAnimation() {
    if (mAnimator != null) {
      mAnimator.end();
      mAnimator = null;
    }
  }

  private View getLeftPanel() {
    return getChildAt(0);
  }

  private View getRightPanel() {
    // With a single child this returns the same view as getLeftPanel.
    return getChildAt(Math.max(0, getChildCount() - 1));
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    // A third add fails, and the panel getters rely on there being at most two children.
    if (getChildCount() >= 2) {
      throw new IllegalStateException("ChannelScanPanelLayout supports a maximum of 2 children!");
    }

    super.addView(child, index, params);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The FrameLayout pass measures the children first, and their resulting heights become the
    // AT_MOST height limits below.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (mGuidelineX == UNSET_POSITION) {
      mGuidelineX = getMeasuredWidth() / 2;
    }

    final View leftPanel = getLeftPanel();
    final View rightPanel = getRightPanel();

    measureLeftPanel(leftPanel);
    measureRightPanel(rightPanel);
  }

  private void measureLeftPanel(View view) {
    final ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    final int width = (getMeasuredWidth() / 2) - (lp.getMarginStart() + lp.getMarginEnd());
    final int height = view.getMeasuredHeight();

    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
  }

  private void measureRightPanel(View view) {
    final ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    // Example: with a width of 1920, a guideline at 960 allows up to 480 minus margins, and a
    // guideline at 0 allows 960.
    final int width = (getMeasuredWidth() - mGuidelineX)/2 - (lp.getMarginStart() + lp.getMarginEnd());
    final int height = view.getMeasuredHeight();

    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    layoutLeftPanel();
    layoutRightPanel();
  }

  private void layoutLeftPanel() {
    final View view = getLeftPanel();
    final ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    // put left panel to left of guideline
    final int r = mGuidelineX - lp.rightMargin;
    final int t = lp.topMargin;
    final int b = t + view.getMeasuredHeight();

    final int desiredLeft = r - view.getMeasuredWidth();
    // Shifts the left edge right only when desiredLeft is closer to 0 than the left margin.
    // Example: r 960, width 900 and leftMargin 100 give desiredLeft 60 and l 100, so the panel is
    // 860 wide; with leftMargin 40, l stays 60.
    final int l = desiredLeft + Math.max(0, lp.leftMargin - Math.abs(desiredLeft));

    view.layout(l, t, r, b);
  }

  private void layoutRightPanel() {
    final View view = getRightPanel();
    final ViewGroup.MarginLayoutParams lp =
        (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    // put right panel to right of guideline
    final int viewWidth = view.getMeasuredWidth();
    final int containerWidth = getMeasuredWidth();

    final int guidelineX = mGuidelineX;

    // Centres the panel between the guideline and the right edge: width 1920, guideline 960 and a
    // 400-wide view give l = 960 + 280 = 1240; a guideline at 0 gives 760, centred in the whole
    // width.
    final int l = guidelineX + ((containerWidth - guidelineX )/2 - viewWidth/2) + lp.leftMargin;
    final int t = lp.topMargin;
    final int r = l + view.getMeasuredWidth();
    final int b = t + view.getMeasuredHeight();

    view.layout(l, t, r, b);
  }

  private void init() {}
}
