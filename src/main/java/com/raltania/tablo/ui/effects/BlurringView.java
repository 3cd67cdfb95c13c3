/*
 * Renders a blurred, tinted snapshot of another view inside this view's bounds. Each frame, onDraw
 * captures the target view at one eighth of its size into a cached bitmap and blurs those pixels
 * with two box-blur passes (rows, then columns). It then stretches the bitmap over the spot the
 * target occupies, measured from this view's window position, and paints the tint colour on top.
 * prepareBitmap must run before blur because it sizes the bitmap, its canvas and both int buffers
 * to match. The setters only store a value and call invalidate, so a change shows on the next
 * draw.
 */
package com.raltania.tablo.ui.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred, tinted copy of another view (the blurred view) over its own bounds. The copy is
 * taken at a reduced size and blurred with a box blur, then scaled back up.
 */
public class BlurringView extends View {
    /**
     * Both sides shrink by this factor, so a 400x240 target is captured into a 50x30 bitmap and
     * the blur handles about 64 times fewer pixels.
     */
    private static final int DOWNSAMPLE_FACTOR = 8;

    private View mBlurredView;
    /**
     * Given in full-size pixels and divided by DOWNSAMPLE_FACTOR at draw time.
     */
    private int mBlurRadius;
    private int mTintColor = Color.TRANSPARENT;

    /**
     * The bitmap, its canvas and the two buffers always share one size, width*height of the small
     * bitmap, and prepareBitmap replaces all four together.
     */
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;
    private int[] mPixels;
    /**
     * Holds the result of the horizontal pass and is the input of the vertical pass, so mPixels
     * can take the final result.
     */
    private int[] mScratch;
    /**
     * Bitmap filtering smooths the scale-up from the small bitmap back to full size.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDestination = new Rect();

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        mBlurredView = blurredView;
        invalidate();
    }

    public void setBlurRadius(int radius) {
        mBlurRadius = radius;
        invalidate();
    }

    public void setTintColor(int color) {
        mTintColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no target or a zero-sized one, capture and blur are skipped and only the tint is
        // drawn; prepareBitmap always returns true.
        if (mBlurredView != null && mBlurredView.getWidth() > 0 && mBlurredView.getHeight() > 0
                && prepareBitmap()) {
            // Clears the last frame so transparent parts of the target do not show stale pixels.
            mBitmap.eraseColor(Color.TRANSPARENT);
            mBitmapCanvas.save();
            mBitmapCanvas.scale(1f / DOWNSAMPLE_FACTOR, 1f / DOWNSAMPLE_FACTOR);
            // Moves the drawing by minus the target's scroll offsets, so the part of its content
            // that is scrolled into view starts at the bitmap's origin.
            mBitmapCanvas.translate(-mBlurredView.getScrollX(), -mBlurredView.getScrollY());
            mBlurredView.draw(mBitmapCanvas);
            // Undoes the scale and translate, so the next frame's transforms do not pile up on
            // this canvas.
            mBitmapCanvas.restore();

            // Converts the radius to bitmap pixels and adds 1. For 20, that gives 20/8 = 2 and 2 +
            // 1 = 3, a 7-pixel window. A radius of 0, or any negative one, gives 1.
            blur(Math.max(0, mBlurRadius / DOWNSAMPLE_FACTOR) + 1);

            int[] location = new int[2];
            int[] blurredLocation = new int[2];
            getLocationInWindow(location);
            mBlurredView.getLocationInWindow(blurredLocation);
            // Position of the target relative to this view: a target at window (100, 200) with
            // this view at (100, 150) gives left 0, top 50.
            int left = blurredLocation[0] - location[0];
            int top = blurredLocation[1] - location[1];
            // The destination has the target's full size, so the small bitmap is stretched back up
            // by about the downsample factor.
            mDestination.set(left, top, left + mBlurredView.getWidth(), top + mBlurredView.getHeight());
            canvas.drawBitmap(mBitmap, null, mDestination, mPaint);
        }
        // Drawn over the blurred image, and also when no blur was drawn.
        canvas.drawColor(mTintColor);
    }

    private boolean prepareBitmap() {
        // Integer division rounds down, and max(1, ...) keeps the bitmap at least 1x1; a width of
        // 5 gives 0, raised to 1.
        int width = Math.max(1, mBlurredView.getWidth() / DOWNSAMPLE_FACTOR);
        int height = Math.max(1, mBlurredView.getHeight() / DOWNSAMPLE_FACTOR);
        // Allocates only when the needed size changes; otherwise all four objects are reused from
        // frame to frame.
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);
            mPixels = new int[width * height];
            mScratch = new int[width * height];
        }
        return true;
    }

    /**
     * Two passes of a box blur (horizontal, then vertical) over the small bitmap.
     */
    private void blur(int radius) {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        mBitmap.getPixels(mPixels, 0, width, 0, 0, width, height);
        // Horizontal pass: each of height rows holds width pixels with step 1, and rows start
        // width apart. The result goes into mScratch.
        boxBlur(mPixels, mScratch, width, height, radius, 1, width);
        // Vertical pass over mScratch: each of width columns holds height pixels with step width,
        // and columns start 1 apart. The result goes back into mPixels.
        boxBlur(mScratch, mPixels, height, width, radius, width, 1);
        mBitmap.setPixels(mPixels, 0, width, 0, 0, width, height);
    }

    /**
     * Blurs each line of {@code length} pixels (step {@code step}); lines start {@code lineStep}
     * apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        // Each output pixel is the plain average of the input pixels within radius along its line,
        // taken per channel.
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the ends, so fewer pixels are averaged there. With
                // radius 3, i = 0 averages indices 0 to 3, so count is 4.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int j = from; j <= to; j++) {
                    int pixel = in[base + j * step];
                    // The unsigned shift keeps alpha in 0 to 255 even when the top bit of the int
                    // is set.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                // Integer division truncates, and each average stays within 0 to 255, so it fits
                // back into its byte of the ARGB int.
                out[base + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
