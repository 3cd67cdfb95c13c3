/*
 * Draws a filled shape across the view with a triangular notch cut upward into its bottom edge,
 * using two child views that each draw one half of the shape. The notch geometry lives in three
 * fields: base width, height and the horizontal position of the tip. The geometry setters,
 * setFillColor, setAlpha and size changes all funnel into updatePath, which makes each half call
 * back into updateLeftPath or updateRightPath to rebuild its path from that shared state. The
 * halves share one Paint and use their paths as outlines, so elevation shadows and alpha follow
 * the notch. The animated setters drive the plain setters from a ValueAnimator.
 */
package com.raltania.tablo.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.util.Consumer;

import com.raltania.common.utils.MathUtil;

public class NotchView extends FrameLayout {

  private static final String TAG = "NotchView";

  /**
   * The halves meet at the notch tip. Each half's outline goes to Outline.setConvexPath, which
   * accepts only convex paths, while the whole notched shape is concave.
   */
  private HalfNotchView mLeftView;
  private HalfNotchView mRightView;
  /**
   * Width in pixels of the notch base along the bottom edge; never negative.
   */
  private int mNotchBaseWidth;
  /**
   * How far the tip rises from the bottom edge; values above the view height put the tip at the
   * top.
   */
  private int mNotchHeight;
  /**
   * X of the notch tip from the left edge, where the two halves meet.
   */
  private int mNotchOffsetX;
  private Paint mPaint;
  /**
   * Each animator field is set only while its animation runs; its end listener or a cancel resets
   * it to null.
   */
  private ValueAnimator mNotchOffsetXAnimator;
  private ValueAnimator mNotchHeightAnimator;
  private ValueAnimator mNotchBaseWidthAnimator;

  public NotchView(Context context) {
    super(context);
    initialize();
  }

  public NotchView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public NotchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public NotchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initialize();
  }

  private void initialize() {
    mPaint = new Paint();
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.WHITE);
    mPaint.setAntiAlias(true);

    // Turns off clipping to the halves' bounds and to padding, so what the halves draw is not cut
    // off there.
    setClipChildren(false);
    setClipToPadding(false);

    // Each half's updatePath is routed to its own path builder. FrameLayout's default layout
    // params make both halves fill this view, which is why the builders use this view's measured
    // size.
    mLeftView = createHalfNotchView(this::updateLeftPath);
    mRightView = createHalfNotchView(this::updateRightPath);

    addView(mLeftView);
    addView(mRightView);

    // Runs before the first measure, so the paths use zero size until onSizeChanged rebuilds them.
    updatePath();
  }

  /**
   * @return if notch offset is animating
   */
  public boolean isAnimatingOffset() {
    return mNotchOffsetXAnimator != null
        && mNotchOffsetXAnimator.isRunning();
  }

  @Override
  public void setElevation(float elevation) {
    super.setElevation(elevation);
    // This can run before initialize() has created the halves, since the superclass constructor
    // may apply elevation from attributes. The halves take the elevation because each has its own
    // outline.
    if (mLeftView == null || mRightView == null) {
      return;
    }
    mLeftView.setElevation(elevation);
    mRightView.setElevation(elevation);
  }

  @Override
  public void setAlpha(float alpha) {
    // do not call super since children handle alpha
    if (mLeftView == null || mRightView == null) {
      return;
    }
    mLeftView.setAlpha(alpha);
    mRightView.setAlpha(alpha);
    // Rebuilding the paths also invalidates each outline, whose alpha is read from the half in
    // getOutline, so the shadows fade with the fill.
    updatePath();
  }

  @Override
  public float getAlpha() {
    // children hold the alpha
    return mLeftView.getAlpha();
  }

  /**
   * Anonymous half whose updatePath passes itself to the given builder and whose paint is this
   * view's shared mPaint, so setFillColor recolors both halves.
   */
  protected HalfNotchView createHalfNotchView(
      Consumer<HalfNotchView> updatePath) {
    return new HalfNotchView(getContext()) {
      @Override
      protected void updatePath() {
        updatePath.accept(this);
      }

      @Override
      protected Paint onCreatePaint() {
        return NotchView.this.mPaint;
      }
    };
  }

  private void updateLeftPath(HalfNotchView view) {
    Path path = new Path();
    final int viewWidth = getMeasuredWidth();
    final int viewHeight = getMeasuredHeight();
    // Integer division: a base of 25 gives 12, not 12.5.
    final float halfNotchBaseWidth = mNotchBaseWidth / 2;
    // The bounds keep the whole base inside the view: with width 200 and base 40, the tip is held
    // between 20 and 180.
    final float notchOffsetX = MathUtil.valueWithBounds(
        halfNotchBaseWidth,
        viewWidth - halfNotchBaseWidth,
        mNotchOffsetX);
    // Tip position from the top: view height 100 and notch height 30 give 70; notch height 150
    // gives 0.
    final float notchOffsetY = Math.max(viewHeight - mNotchHeight, 0);

    // top left
    path.moveTo(0, 0);
    // bottom left
    path.lineTo(0, viewHeight);
    // base left
    path.lineTo(notchOffsetX - halfNotchBaseWidth, viewHeight);
    // notch tip
    path.lineTo(notchOffsetX, notchOffsetY);
    // top right
    path.lineTo(notchOffsetX, 0);

    path.close();

    // invalidateOutline makes getOutline read the new path; requestLayout and invalidate redraw
    // the half.
    view.setPath(path);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      view.invalidateOutline();
    }
    view.requestLayout();
    view.invalidate();
  }

  private void updateRightPath(HalfNotchView view) {
    Path path = new Path();
    final int viewWidth = getMeasuredWidth();
    final int viewHeight = getMeasuredHeight();
    final float halfNotchBaseWidth = mNotchBaseWidth / 2;
    final float notchOffsetX = MathUtil.valueWithBounds(
        halfNotchBaseWidth,
        viewWidth - halfNotchBaseWidth,
        mNotchOffsetX);
    final float notchOffsetY = Math.max(viewHeight - mNotchHeight, 0);
    // Adding the full base rather than the half keeps the base exact under integer halving: offset
    // 100 and base 25 give a left end of 88 and a right end of 113, a span of 25.
    final float notchRightX = notchOffsetX - halfNotchBaseWidth + mNotchBaseWidth;

    // top left
    path.moveTo(notchOffsetX, 0);
    // notch tip
    path.lineTo(notchOffsetX, notchOffsetY);
    // base right
    path.lineTo(notchRightX, viewHeight);
    // bottom right
    path.lineTo(viewWidth, viewHeight);
    // top right
    path.lineTo(viewWidth, 0);

    path.close();

    view.setPath(path);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      view.invalidateOutline();
    }
    view.requestLayout();
    view.invalidate();
  }

  public int getNotchBaseWidth() {
    return mNotchBaseWidth;
  }

  public void setNotchBaseWidth(int notchBaseWidth) {
    // Negative widths are rejected, and an unchanged value skips the rebuild.
    if (notchBaseWidth < 0) {
      throw new IllegalArgumentException("notchBaseWidth must be >= 0");
    }
    if (mNotchBaseWidth != notchBaseWidth) {
      mNotchBaseWidth = notchBaseWidth;
      updatePath();
    }
  }

  /**
   * Start and end are captured here and mixed with MathUtil.lerp using only the animated fraction.
   * Each step goes through setNotchBaseWidth.
   */
  public void setNotchBaseWidthAnimated(int notchBaseWidth, long durationMs) {
    // Cancelling leaves mNotchBaseWidth wherever the old animation stopped, so the new one starts
    // from that midway value.
    if (mNotchBaseWidthAnimator != null) {
      mNotchBaseWidthAnimator.cancel();
      mNotchBaseWidthAnimator = null;
    }

    final int currentBaseWidth = mNotchBaseWidth;

    // When the width already equals the target, no animator is made and any earlier one stays
    // cancelled.
    if (currentBaseWidth != notchBaseWidth) {
      mNotchBaseWidthAnimator = ValueAnimator.ofInt(notchBaseWidth);
      mNotchBaseWidthAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      mNotchBaseWidthAnimator.setDuration(durationMs);
      mNotchBaseWidthAnimator.addUpdateListener(new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animator) {
          final float fraction = animator.getAnimatedFraction();
          final int newBaseWidth = MathUtil.lerp(currentBaseWidth, notchBaseWidth, fraction);
          setNotchBaseWidth(newBaseWidth);
        }
      });
      mNotchBaseWidthAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          mNotchBaseWidthAnimator = null;
        }
      });
      mNotchBaseWidthAnimator.start();
    }
  }

  public int getNotchHeight() {
    return mNotchHeight;
  }

  public void setNotchHeight(int notchHeight) {
    if (notchHeight < 0) {
      throw new IllegalArgumentException("notchHeight must be >= 0");
    }
    if (mNotchHeight != notchHeight) {
      mNotchHeight = notchHeight;
      updatePath();
    }
  }

  /**
   * Same pattern as setNotchBaseWidthAnimated, applied to the height.
   */
  public void setNotchHeightAnimated(int notchHeight, long durationMs) {
    if (mNotchHeightAnimator != null) {
      mNotchHeightAnimator.cancel();
      mNotchHeightAnimator = null;
    }

    final int currentHeight = mNotchHeight;

    if (currentHeight != notchHeight) {
      mNotchHeightAnimator = ValueAnimator.ofInt(notchHeight);
      mNotchHeightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      mNotchHeightAnimator.setDuration(durationMs);
      mNotchHeightAnimator.addUpdateListener(new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animator) {
          final float fraction = animator.getAnimatedFraction();
          final int newHeight = MathUtil.lerp(currentHeight, notchHeight, fraction);
          setNotchHeight(newHeight);
        }
      });
      mNotchHeightAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          mNotchHeightAnimator = null;
        }
      });
      mNotchHeightAnimator.start();
    }
  }

  public int getNotchOffset() {
    return mNotchOffsetX;
  }

  public void setNotchOffset(int notchOffsetX) {
    if (notchOffsetX < 0) {
      throw new IllegalArgumentException("notchOffset must be >= 0");
    }
    if (mNotchOffsetX != notchOffsetX) {
      mNotchOffsetX = notchOffsetX;
      updatePath();
    }
  }

  /**
   * Same pattern applied to the offset; isAnimatingOffset reports on this animator.
   */
  public void setNotchOffsetAnimated(int notchOffsetX, long durationMs) {
    if (mNotchOffsetXAnimator != null) {
      mNotchOffsetXAnimator.cancel();
      mNotchOffsetXAnimator = null;
    }

    final int currentOffset = mNotchOffsetX;

    if (currentOffset != notchOffsetX) {
      mNotchOffsetXAnimator = ValueAnimator.ofInt(notchOffsetX);
      mNotchOffsetXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      mNotchOffsetXAnimator.setDuration(durationMs);
      mNotchOffsetXAnimator.addUpdateListener(new AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animator) {
          final float fraction = animator.getAnimatedFraction();
          final int newOffset = MathUtil.lerp(currentOffset, notchOffsetX, fraction);
          setNotchOffset(newOffset);
        }
      });
      mNotchOffsetXAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          mNotchOffsetXAnimator = null;
        }
      });
      mNotchOffsetXAnimator.start();
    }
  }

  /**
   * The paint is shared by both halves through onCreatePaint, so one change recolors the whole
   * shape.
   */
  public void setFillColor(int color) {
    mPaint.setColor(color);
    updatePath();
  }

  /**
   * The halves rebuild their paths first, then this view relayouts and redraws.
   */
  private void updatePath() {
    mLeftView.updatePath();
    mRightView.updatePath();
    requestLayout();
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The paths depend on the measured size, so a size change rebuilds them.
    updatePath();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Cancelling stops the update listeners from changing the notch after detach.
    if (mNotchOffsetXAnimator != null) {
      mNotchOffsetXAnimator.cancel();
      mNotchOffsetXAnimator = null;
    }
    if (mNotchHeightAnimator != null) {
      mNotchHeightAnimator.cancel();
      mNotchHeightAnimator = null;
    }
    if (mNotchBaseWidthAnimator != null) {
      mNotchBaseWidthAnimator.cancel();
      mNotchBaseWidthAnimator = null;
    }
  }

  /**
   * One half of the notched shape: it draws a path with a supplied paint and uses the same path as
   * its outline. Subclasses decide how the path is built and which paint is used.
   */
  private static abstract class HalfNotchView extends View {

    private Path mPath;
    private Paint mPaint;

    public HalfNotchView(Context context) {
      super(context);
      init();
    }

    public HalfNotchView(Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
      init();
    }

    public HalfNotchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init();
    }

    public HalfNotchView(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      init();
    }

    private void init() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        updateElevationShadows();
      }
    }

    /**
     * Wraps the existing outline provider. The old provider fills the outline first, then its
     * alpha and shape are replaced by this view's alpha and the current path.
     */
    protected void updateElevationShadows() {
      final ViewOutlineProvider current = getOutlineProvider();
      setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          current.getOutline(view, outline);
          outline.setAlpha(HalfNotchView.this.getAlpha());
          outline.setConvexPath(mPath);
        }
      });
    }

    protected void setPath(Path path) {
      mPath = path;
    }

    /**
     * The paint is fetched on each draw, so a different paint returned by onCreatePaint takes
     * effect on the next frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      final Paint paint = mPaint = onCreatePaint();
      canvas.drawPath(mPath, paint);
    }

    protected abstract Paint onCreatePaint();

    /**
     * Implementations must build a new path and pass it to setPath.
     */
    protected abstract void updatePath();

  }

}
