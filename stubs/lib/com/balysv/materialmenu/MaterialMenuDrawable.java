/*
 * Stand-in for material-menu's MaterialMenuDrawable (com.balysv:material-menu, not served by any
 * registry): draws the three-line menu ("hamburger") icon in one colour, with the members the
 * phone UI calls. No morphing animation.
 */
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

  public enum Stroke {
    THIN(2);

    final int widthDp;

    Stroke(int widthDp) {
      this.widthDp = widthDp;
    }
  }

  private static final int SIZE_DP = 24;
  private static final int LINE_WIDTH_DP = 18;
  private static final int LINE_GAP_DP = 5;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float density;

  public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
    density = context.getResources().getDisplayMetrics().density;
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(stroke.widthDp * density);
  }

  /**
   * Always draws the three lines, whereas the library's drawable draws its current icon state
   * (burger, arrow, X or check) and morphs between them.
   */
  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float centerX = bounds.exactCenterX();
    float centerY = bounds.exactCenterY();
    float halfLine = LINE_WIDTH_DP * density / 2f;
    float gap = LINE_GAP_DP * density;
    for (int i = -1; i <= 1; i++) {
      float y = centerY + i * gap;
      canvas.drawLine(centerX - halfLine, y, centerX + halfLine, y, paint);
    }
  }

  @Override
  public int getIntrinsicWidth() {
    return Math.round(SIZE_DP * density);
  }

  @Override
  public int getIntrinsicHeight() {
    return Math.round(SIZE_DP * density);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
