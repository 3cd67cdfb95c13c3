/*
 * Draws a horizontal storage bar split into our usage, other usage and free space, with a textured
 * limit bar and an icon marking where the limit falls. applyDriveInfo or applyDriveInfoAnimated
 * turns a HardDriveUsageInfo into label text and capacity fractions, then requests layout.
 * onMeasure turns the fractions into exact bar widths. onLayout places the bars, hiding any label
 * or the icon that does not fit. onDraw clips the bars to the rounded shape built in
 * onSizeChanged. An animated call steps the bars from mDriveInfo toward the target on each frame
 * and stores the target as mDriveInfo once the animation ends or is cancelled.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.common.Formatters;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.ViewUtil;

/**
 * Graphically shows the distribution of Storage Drive Space between Our Recordings,
 * Remaining Available and Other.
 *
 * All size/usage params are in MB unless otherwise indicated.
 */
public class HardDriveUsageBar extends ViewGroup {

  /**
   * Default duration, in milliseconds as ValueAnimator.setDuration expects, used by the
   * one-argument applyDriveInfoAnimated.
   */
  public static final long ANIMATION_DURATION = 400;

  private ImageView mLimitIndicator;

  private View mOurUsageBar;
  private View mTheirUsageBar;
  private View mFreeBar;
  private View mLimitBar;

  private TextView mOurUsageLabel;
  private TextView mFreeLabel;
  private TextView mLimitLabel;

  /**
   * Fractions of capacity from 0 to 1, written by updateBars and turned into bar widths in
   * onMeasure; mLimitPercent holds the share above the limit, not the limit itself.
   */
  private float mOurUsagePercent;
  private float mTheirUsagePercent;
  private float mLimitPercent;

  public int mCornerRadius;
  public int mLabelPadding;
  public int mBarTopSpacing;

  private Path mPath;

  /**
   * Last applied drive info, all zero until set; it is the starting point of the next animated
   * change.
   */
  private HardDriveUsageInfo mDriveInfo = new HardDriveUsageInfo(0, 0, 0, 0);

  /**
   * The running animation, or null when none runs; its own end and cancel callbacks set it back to
   * null.
   */
  private ValueAnimator mAnimator;

  public HardDriveUsageBar(Context context) {
    super(context);
    initialize(context);
  }

  public HardDriveUsageBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public HardDriveUsageBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context);
  }

  public HardDriveUsageBar(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initialize(context);
  }

  private void initialize(Context context) {
    // A ViewGroup skips onDraw unless this flag is cleared, so the clipping drawing code below
    // would never run without it.
    setWillNotDraw(false);

    Resources resources = context.getResources();
    mLabelPadding = (int) resources.getDimension(R.dimen.hard_drive_bar_label_padding);
    mBarTopSpacing = (int) resources.getDimension(R.dimen.hard_drive_bar_top_spacing);
    mCornerRadius = (int) resources.getDimension(R.dimen.hard_drive_bar_corner_radius);

    Typeface typeface = ResourcesCompat.getFont(context, R.font.bentonsans_medium);
    float textSize = resources.getDimension(R.dimen.common_font_size_caption);

    // Free Space
    mFreeBar = new View(context);
    mFreeBar.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_60));
    addView(mFreeBar);

    mFreeLabel = new TextView(context);
    mFreeLabel.setTextColor(ContextCompat.getColor(context, R.color.gray_20));
    mFreeLabel.setTypeface(typeface);
    mFreeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    mFreeLabel.setLines(1);
    addView(mFreeLabel);

    // Our Usage
    mOurUsageBar = new View(context);
    mOurUsageBar.setBackgroundColor(ContextCompat.getColor(context, R.color.tablo_fill_blue));
    addView(mOurUsageBar);

    mOurUsageLabel = new TextView(context);
    mOurUsageLabel.setTypeface(typeface);
    mOurUsageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    mOurUsageLabel.setLines(1);
    addView(mOurUsageLabel);

    // Other Usage
    mTheirUsageBar = new View(context);
    mTheirUsageBar.setBackgroundColor(ContextCompat.getColor(context, R.color.tablo_fill_purple));
    addView(mTheirUsageBar);

    // The upper limit of storage that we can commandeer
    mLimitBar = new View(context);

    // A tiled, repeating texture
    BitmapDrawable background = new BitmapDrawable(resources,
        BitmapFactory.decodeResource(resources, R.drawable.crosshatch_repeatable));
    background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    mLimitBar.setBackground(background);
    addView(mLimitBar);

    // Limit size label
    mLimitLabel = new TextView(context);
    mLimitLabel.setTypeface(typeface);
    mLimitLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    mLimitLabel.setLines(1);
    addView(mLimitLabel);

    // Icon that appears above the limit bar
    mLimitIndicator = new ImageView(context);
    mLimitIndicator.setImageResource(R.drawable.storage_limit_indicator);
    addView(mLimitIndicator);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // end() rather than cancel() jumps to the last frame, so the update listener applies the
    // target and the end callback stores it in mDriveInfo before the view leaves the window.
    if (mAnimator != null) {
      mAnimator.end();
      mAnimator = null;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Path to clip the graphic as a whole on the result surface when drawn
    mPath = new Path();
    // The rectangle starts at mBarTopSpacing, so the strip above it, where the limit icon sits, is
    // outside the clip; corners are rounded by mCornerRadius.
    RectF rect = new RectF(0, mBarTopSpacing, w, h);
    mPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Don't clip or draw the limit indicator
    canvas.save();
    // The icon is drawn here before any clip is set, so it may reach into the top strip.
    drawChildIfVisible(canvas, mLimitIndicator);
    canvas.restore();

    // Clip everything except the limit indicator
    canvas.clipPath(mPath);
    // Later children cover earlier ones, so the textured limit bar is drawn over both usage bars
    // where they overlap.
    canvas.save();
    drawChildIfVisible(canvas, mFreeBar);
    drawChildIfVisible(canvas, mFreeLabel);
    drawChildIfVisible(canvas, mOurUsageBar);
    drawChildIfVisible(canvas, mOurUsageLabel);
    drawChildIfVisible(canvas, mTheirUsageBar);
    drawChildIfVisible(canvas, mLimitBar);
    drawChildIfVisible(canvas, mLimitLabel);
    canvas.restore();

    // Now draw the limit indicator
    drawChildIfVisible(canvas, mLimitIndicator);
  }

  private void drawChildIfVisible(Canvas canvas, View child) {
    if (child.getVisibility() == View.VISIBLE) {
      drawChild(canvas, child, 0);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // getDefaultSize yields 10000 only when the width spec is UNSPECIFIED; otherwise it yields the
    // spec size.
    final int measuredWidth = getDefaultSize(10000, widthMeasureSpec);
    // Content height is one text line, padding above and below it, and the top strip; for example
    // a 20 px line, 8 px padding and 12 px spacing give 48.
    final int measuredHeightContent = mFreeLabel.getLineHeight() + (mLabelPadding * 2) + mBarTopSpacing;
    final int measuredHeight = ViewUtil.getSaneDefaultSize(measuredHeightContent, heightMeasureSpec);
    final int barHeight = ViewUtil.getSaneDefaultSize(measuredHeightContent - mBarTopSpacing, heightMeasureSpec);
    setMeasuredDimension(measuredWidth, measuredHeight);

    measureBar(mFreeBar, measuredWidth, barHeight);
    // Each bar gets an exact width scaled from its fraction, so 1000 px at 0.25 gives a bar of
    // about 250 px; the free bar spans the full width as the background.
    measureBar(mOurUsageBar, MathUtil.multiply(measuredWidth, mOurUsagePercent), barHeight);
    measureBar(mTheirUsageBar, MathUtil.multiply(measuredWidth, mTheirUsagePercent), barHeight);
    measureBar(mLimitBar, MathUtil.multiply(measuredWidth, mLimitPercent), barHeight);

    // All labels use the free label's line height, so they share one row.
    final int labelHeight = mFreeLabel.getLineHeight();
    measureTextLabel(mOurUsageLabel, measuredWidth, labelHeight);
    measureTextLabel(mFreeLabel, measuredWidth, labelHeight);
    measureTextLabel(mLimitLabel, measuredWidth, labelHeight);

    // No maximum dimensions
    mLimitIndicator.measure(
        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.UNSPECIFIED),
        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED)
    );
  }

  /**
   * EXACTLY forces the bar to the computed width and height, even when either is zero.
   */
  private void measureBar(View bar, int maxWidth, int maxHeight) {
    bar.measure(
        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
    );
  }

  private void measureTextLabel(View label, int maxWidth, int maxHeight) {
    // Allow for a variable number of characters in the measurements model as we change numeric
    // content. Use EXACTLY height, as the text labels are all guaranteed to have only one line set.
    label.measure(
        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
    );
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Now that we have the child measurements, lay out the bars and labels.
    final int measuredWidth = getMeasuredWidth();
    // Both bars are anchored to the right, so these values are the x coordinates where they start;
    // a 500 px view with a 200 px limit bar gives 300.
    final int limitDistanceFromRight = measuredWidth - mLimitBar.getMeasuredWidth();
    final int theirUsageDistanceFromRight = measuredWidth - mTheirUsageBar.getMeasuredWidth();

    mFreeBar.layout(
        0,
        mBarTopSpacing,
        measuredWidth,
        mBarTopSpacing + mFreeBar.getMeasuredHeight()
    );

    // The our-usage bar grows from the left edge.
    mOurUsageBar.layout(
        0,
        mBarTopSpacing,
        mOurUsageBar.getMeasuredWidth(),
        mBarTopSpacing + mOurUsageBar.getMeasuredHeight()
    );

    // The Their Usage bar is anchored against the right edge of the view.
    mTheirUsageBar.layout(
        theirUsageDistanceFromRight,
        mBarTopSpacing,
        measuredWidth,
        mBarTopSpacing + mTheirUsageBar.getMeasuredHeight()
    );

    // The limit bar's width is the share above the limit, so its left edge marks the limit. For
    // example, capacity 1000 MB and limit 600 MB in a 500 px view give a bar about 200 px wide
    // that starts near x = 300.
    mLimitBar.layout(
        limitDistanceFromRight,
        mBarTopSpacing,
        measuredWidth,
        mBarTopSpacing + mLimitBar.getMeasuredHeight()
    );

    // Layout the limit indicator so that it stays centered above the left edge of `mLimitBar`. If
    // the indicator would go past the edge of the view, we'll dynamically hide the image.

    final int limitIndicatorWidth = mLimitIndicator.getMeasuredWidth();
    final int limitIndicatorHeight = mLimitIndicator.getMeasuredHeight();
    // This centres the icon on the limit edge. A 20 px icon with the edge at x = 5 gets left x =
    // -5, which fails the check below, so the icon is hidden.
    final int limitIndicatorLeftX = limitDistanceFromRight - (limitIndicatorWidth / 2);
    final boolean indicatorOnScreen = (limitIndicatorLeftX >= 0) &&
        (limitIndicatorLeftX + limitIndicatorWidth <= measuredWidth);

    mLimitIndicator.setVisibility(indicatorOnScreen ? View.VISIBLE : View.GONE);
    // Laid out even when GONE, at the top of the view in the strip above the bars.
    mLimitIndicator.layout(
        limitIndicatorLeftX,
        0,
        limitIndicatorLeftX + limitIndicatorWidth,
        limitIndicatorHeight
    );

    final int freeProgressHeight = mFreeBar.getMeasuredHeight();
    final int labelHeight = mFreeLabel.getMeasuredHeight();

    // Vertically Center the Labels inside the bars
    final int labelTopY = mBarTopSpacing + Math.max((freeProgressHeight - labelHeight) / 2, 0) + 2;

    // A label fits only if there is room for its width plus padding on both sides.
    final int ourUsageMinimumLabelWidth = mOurUsageLabel.getMeasuredWidth() + (2 * mLabelPadding);
    final int freeMinimumLabelWidth = mFreeLabel.getMeasuredWidth() + (2 * mLabelPadding);
    final int limitMinimumLabelWidth = mLimitLabel.getMeasuredWidth() + (2 * mLabelPadding);

    // The our-usage label must fit both inside our bar and left of where the limit bar starts.
    final int ourUsageMinimumBarWidth = Math.min(mOurUsageBar.getMeasuredWidth(), limitDistanceFromRight);

    // The Free Label is placed just right of mOurUsageBar when there is room for it there,
    // otherwise against the right end inside mOurUsageBar if both labels fit, else it is hidden.
    final int freeLabelLeftX;
    final boolean canShowFreeText;
    // First choice: the gap between the end of our bar and the nearer start of the other-usage or
    // limit bar. With our bar 300 px wide, limit at 600 px and other usage at 800 px, a 150 px
    // free label fits because 150 <= 300.
    if (freeMinimumLabelWidth <=
        Math.min(theirUsageDistanceFromRight, limitDistanceFromRight) - mOurUsageBar.getMeasuredWidth()) {
      freeLabelLeftX = mOurUsageBar.getMeasuredWidth() + mLabelPadding;
      canShowFreeText = true;
    } else if (ourUsageMinimumLabelWidth + (2 * mLabelPadding) + freeMinimumLabelWidth <= ourUsageMinimumBarWidth) {
      // Right-aligned inside our bar, one padding from its right edge.
      freeLabelLeftX = mOurUsageBar.getMeasuredWidth() - (mLabelPadding + mFreeLabel.getMeasuredWidth());
      canShowFreeText = true;
    } else {
      freeLabelLeftX = 0;
      canShowFreeText = false;
    }

    if (ourUsageMinimumLabelWidth <= ourUsageMinimumBarWidth) {
      mOurUsageLabel.setVisibility(View.VISIBLE);
      mOurUsageLabel.layout(
          mLabelPadding,
          labelTopY,
          mLabelPadding + (mOurUsageLabel.getMeasuredWidth()),
          labelTopY + mOurUsageLabel.getMeasuredHeight() + 1
      );
    } else {
      mOurUsageLabel.setVisibility(View.GONE);
    }

    // Only show the limit if there is room to show it.
    if (limitMinimumLabelWidth <= mLimitBar.getMeasuredWidth()) {
      mLimitLabel.setVisibility(View.VISIBLE);

      // This equals limitDistanceFromRight, so the label starts one padding inside the limit bar.
      final int limitBarLeftX = measuredWidth - mLimitBar.getMeasuredWidth();
      final int limitLabelX = limitBarLeftX + mLabelPadding;
      mLimitLabel.layout(
          limitLabelX,
          labelTopY,
          limitLabelX + mLimitLabel.getMeasuredWidth(),
          labelTopY + mLimitLabel.getMeasuredHeight() + 1
      );
    } else {
      mLimitLabel.setVisibility(View.GONE);
    }

    // Only show the free space text if there is room for it. freeLabelLeftX is determined above.
    if (canShowFreeText) {
      mFreeLabel.setVisibility(View.VISIBLE);
    } else {
      mFreeLabel.setVisibility(View.GONE);
    }

    // The free label is laid out even when hidden, at x = 0 in that case.
    mFreeLabel.layout(
        freeLabelLeftX,
        labelTopY,
        freeLabelLeftX + (mFreeLabel.getMeasuredWidth()),
        labelTopY + mFreeLabel.getMeasuredHeight() + 1
    );
  }

  /**
   * The text comes straight from the given info; the animated path passes the target here, so
   * labels show final values while the bars are still moving.
   */
  private void updateTextLabels(HardDriveUsageInfo driveInfo) {
    String ourUsageFmt = getResources().getString(R.string.hard_drive_our_usage_format,
        Formatters.formattedMegabytes(driveInfo.getAppUsageMB()));
    String freeUsageFmt = getResources().getString(R.string.hard_drive_remaining_format,
        Formatters.formattedMegabytes(driveInfo.getFreeMB()));
    String limitUsageFmt = getResources().getString(R.string.hard_drive_limit_format,
        Formatters.formattedMegabytes(driveInfo.getLimitMB()));

    mOurUsageLabel.setText(ourUsageFmt);
    mFreeLabel.setText(freeUsageFmt);
    mLimitLabel.setText(limitUsageFmt);

    requestLayout();
  }

  private void updateBars(HardDriveUsageInfo driveInfo) {
    long capacityMB = driveInfo.getCapacityMB();

    float usage = (float) driveInfo.getAppUsageMB();
    float capacity = (float) capacityMB;
    // Capped at 1 so a bar never grows wider than the view. For capacity 2000 MB and app usage 500
    // MB, the fraction is 0.25.
    mOurUsagePercent = Math.min(1.0f, MathUtil.safeDivide(usage, capacity));

    float otherUsage = (float) driveInfo.getOtherUsageMB();
    mTheirUsagePercent = Math.min(1.0f, MathUtil.safeDivide(otherUsage, capacity));

    // We need to pass the inverse so that we can layout the limit bar against the right side of the view
    mLimitPercent = 1.0f - Math.min(1.0f, MathUtil.safeDivide((float) driveInfo.getLimitMB(), capacity));

    requestLayout();
  }

  public void applyDriveInfo(HardDriveUsageInfo driveInfo) {
    if (driveInfo == null) {
      throw new IllegalArgumentException("driveInfo must be non-null");
    }

    // Stored so the next animated call starts from these values.
    mDriveInfo = driveInfo; // be sure to keep track of drive info
    updateBars(driveInfo);
    updateTextLabels(driveInfo);
    requestLayout();
  }

  public void applyDriveInfoAnimated(final HardDriveUsageInfo driveInfo) {
    applyDriveInfoAnimated(driveInfo, ANIMATION_DURATION);
  }

  public void applyDriveInfoAnimated(final HardDriveUsageInfo driveInfo, long duration) {
    if (driveInfo == null) {
      throw new IllegalArgumentException("driveInfo must be non-null");
    }

    updateTextLabels(driveInfo); // start setting up the labels immediately

    // Cancelling runs the old listener's cancel and end callbacks, which store the old target in
    // mDriveInfo. The new animation therefore starts from that target rather than from the partly
    // drawn frame.
    if (mAnimator != null) {
      mAnimator.cancel();
      mAnimator = null;
    }

    mAnimator = ValueAnimator.ofFloat(0, 1);
    mAnimator.setDuration(duration);

    mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      // Captured when the listener is created, after any cancel above has updated mDriveInfo.
      final HardDriveUsageInfo mStartDriveInfo = mDriveInfo;
      final HardDriveUsageInfo mTargetDriveInfo = driveInfo;

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float phase = animation.getAnimatedFraction();

        // All four values use the same fraction; only the bars change on each frame, since the
        // labels already hold the target text.
        long capacityMB = MathUtil.lerp(mStartDriveInfo.getCapacityMB(), mTargetDriveInfo.getCapacityMB(), phase);
        long limitMB = MathUtil.lerp(mStartDriveInfo.getLimitMB(), mTargetDriveInfo.getLimitMB(), phase);
        long appUsageMB = MathUtil.lerp(mStartDriveInfo.getAppUsageMB(), mTargetDriveInfo.getAppUsageMB(), phase);
        long freeMB = MathUtil.lerp(mStartDriveInfo.getFreeMB(), mTargetDriveInfo.getFreeMB(), phase);

        // Make sure the interpolated capacity covers at least usage plus free space
        capacityMB = Math.max(capacityMB, appUsageMB + freeMB);

        // After the max above, capacity is at least usage plus free, so the constructor's capacity
        // check passes and other usage stays non-negative while animating.
        final HardDriveUsageInfo interpolatedInfo = new HardDriveUsageInfo(capacityMB, limitMB, appUsageMB, freeMB);
        updateBars(interpolatedInfo);
      }
    });

    // this bit matters for clients who cancel animation
    mAnimator.addListener(new AnimatorListenerAdapter() {
      // Both callbacks store the target, so a later call animates from it whether this animation
      // finished or was cut short.
      @Override
      public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        mDriveInfo = driveInfo;
        mAnimator = null;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        mDriveInfo = driveInfo;
        mAnimator = null;
      }
    });

    mAnimator.start();
  }
}
