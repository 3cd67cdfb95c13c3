/*
 * Draws a round badge with a padlock on it, every size taken from ratios read from dimension
 * resources. init creates the three paints, loads eight ratios and, on Lollipop and later, gives
 * the view an oval outline. onLayout rebuilds the background, loop and case paths for the square
 * set by the view's smaller side, and onDraw paints them with the matching paints. The paths exist
 * only after a layout pass, so onDraw relies on onLayout having run first.
 */
package com.raltania.tablo.leanback.ui.recordings.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.UiUtils;

public class ProtectedIndicator extends View {
    private static final String TAG = "ProtectedIndicator";

    private Paint mBackgroundStyle;
    private Paint mLoopStyle;
    private Paint mCaseStyle;

    private Path mBackgroundPath;
    private Path mLoopPath;
    private Path mCasePath;

    /**
     * Each ratio scales one measure from another: canvas size to lock offset, lock width and case
     * corner radii, lock width to lock height and loop diameter, and loop diameter to loop offset
     * and stroke width.
     */
    private float mCanvasHeightToLockYOffset;
    private float mCanvasWidthToLockWidth;
    private float mLockWidthToLockHeight;
    private float mLockWidthToLoopDiameter;
    private float mLoopDiameterToLoopYOffset;
    private float mLoopDiameterToLoopStrokeWidth;
    private float mCanvasWidthToCaseRoundCornerXRadius;
    private float mCanvasHeightToCaseRoundCornerYRadius;

    public ProtectedIndicator(Context context) {
        super(context);
        init(context);
    }

    public ProtectedIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProtectedIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ProtectedIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mBackgroundStyle = new Paint();
        mBackgroundStyle.setColor(ContextCompat.getColor(context, R.color.protected_indicator_background_tint));
        mBackgroundStyle.setAlpha(Color.alpha(ContextCompat.getColor(context, R.color.protected_indicator_background_tint)));
        mBackgroundStyle.setAntiAlias(true);

        mLoopStyle = new Paint();
        mLoopStyle.setColor(ContextCompat.getColor(context, R.color.protected_indicator_lock));
        mLoopStyle.setAntiAlias(true);
        mLoopStyle.setStyle(Paint.Style.STROKE);

        mCaseStyle = new Paint();
        mCaseStyle.setColor(ContextCompat.getColor(context, R.color.protected_indicator_lock));
        mCaseStyle.setAntiAlias(true);

        // The ratios come from dimen resources, so the lock's proportions can change per resource
        // configuration without code changes.
        mCanvasHeightToLockYOffset = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_canvas_height_to_lock_y_offset_ratio);
        mCanvasWidthToLockWidth = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_canvas_width_to_lock_width_ratio);
        mLockWidthToLockHeight = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_lock_width_to_lock_height_ratio);
        mLockWidthToLoopDiameter = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_lock_width_to_loop_diameter_ratio);
        mLoopDiameterToLoopYOffset = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_loop_diameter_to_loop_y_offset_ratio);
        mLoopDiameterToLoopStrokeWidth = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_loop_diameter_to_loop_stroke_width_ratio);
        mCanvasWidthToCaseRoundCornerXRadius = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_canvas_width_to_case_round_corner_x_radius_ratio);
        mCanvasHeightToCaseRoundCornerYRadius = UiUtils.extractFloatResource(getResources(), R.dimen.protected_indicator_canvas_height_to_case_round_corner_y_radius_ratio);

        // ViewOutlineProvider exists only from API 21, hence the check; on older releases the view
        // keeps its default outline.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The oval uses the view's full current bounds, not the square that the paths
                    // use.
                    outline.setOval(0, 0, getWidth(), getHeight());
                    outline.setAlpha(0.99f);
                }
            });
        }
    }

    private void updatePaths(int width, int height) {
        mBackgroundPath = new Path();
        // Centre and radius both come from width; onLayout passes equal width and height, so the
        // circle fills the square.
        mBackgroundPath.addCircle(width / 2f, width / 2f, width / 2f, Path.Direction.CW);

        // lockY is an offset from the vertical centre, because loopY adds height / 2 to it. For
        // example, with size 100 and a lock width ratio of 0.4, lockWidth is 40 and lockX is 30,
        // so the lock is centred across.
        float lockY = height * mCanvasHeightToLockYOffset;
        float lockWidth = width * mCanvasWidthToLockWidth;
        float lockHeight = lockWidth * mLockWidthToLockHeight;
        float lockX = (width - lockWidth) / 2;

        float loopY = lockY + height / 2f;
        float loopDiameter = lockWidth * mLockWidthToLoopDiameter;
        float loopX = (width - loopDiameter) / 2;
        // The loop oval is shifted from loopY by a fraction of its diameter: with diameter 20 and
        // a ratio of -1 it spans loopY - 20 to loopY, its middle sits at loopY - 10, and the legs
        // drawn below run 10 down to loopY.
        float loopInternalY = loopY + loopDiameter * mLoopDiameterToLoopYOffset;
        mLoopPath = new Path();
        RectF loopOval = new RectF();
        loopOval.set(loopX, loopInternalY, loopX + loopDiameter, loopInternalY + loopDiameter);
        // A start of -180 and a sweep of 180 draw the upper half of the oval, from its left end
        // over the top to its right end.
        mLoopPath.addArc(loopOval, -180, 180);
        // Two straight legs run from the arc's ends to loopY, the top edge of the case, so the
        // shackle reaches the case.
        mLoopPath.moveTo(loopX, loopInternalY + loopDiameter / 2);
        mLoopPath.lineTo(loopX, loopY);
        mLoopPath.moveTo(loopX + loopDiameter, loopInternalY + loopDiameter / 2);
        mLoopPath.lineTo(loopX + loopDiameter, loopY);
        // The stroke width is set here, not in init, because it scales with the loop diameter and
        // so with the view size.
        mLoopStyle.setStrokeWidth(loopDiameter * mLoopDiameterToLoopStrokeWidth);

        mCasePath = new Path();
        RectF caseRect = new RectF();
        caseRect.set(lockX, loopY, lockX + lockWidth, loopY + lockHeight);
        // The case's top edge is loopY and its height is the lock width times the height ratio,
        // while its corner radii scale with the canvas, not the lock.
        mCasePath.addRoundRect(caseRect, width * mCanvasWidthToCaseRoundCornerXRadius, height * mCanvasHeightToCaseRoundCornerYRadius, Path.Direction.CW);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        // The smaller side is used for both dimensions, so the drawing stays a square at the
        // top-left corner even when the view is not square.
        int size = Math.min(width, height);
        updatePaths(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Background first, so the loop and case are painted over it.
        canvas.drawPath(mBackgroundPath, mBackgroundStyle);
        canvas.drawPath(mLoopPath, mLoopStyle);
        canvas.drawPath(mCasePath, mCaseStyle);
    }
}
