/*
 * Checks that a BlurringView shows the part of its blurred view that is visible after scrolling. A
 * 160×160 view, painted red above y 80 and blue below it, is scrolled down by 80. The blurring
 * view's output is then sampled near its top.
 */
package com.raltania.tablo.ui.effects;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The blur shows the blurred view's visible region, also when that view is scrolled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlurringViewTest {

    @Test
    public void aScrolledViewIsBlurredAtItsVisibleRegion() {
        Context context = RuntimeEnvironment.getApplication();
        // Content red above y 80 and blue below, scrolled by 80: blue fills the top of the view.
        View blurred = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                canvas.drawRect(0, 0, 160, 80, paint);
                paint.setColor(Color.BLUE);
                canvas.drawRect(0, 80, 160, 160, paint);
            }
        };
        blurred.layout(0, 0, 160, 160);
        // The visible top edge now sits at content y 80, the start of the blue half.
        blurred.scrollTo(0, 80);
        BlurringView blurring = new BlurringView(context);
        blurring.layout(0, 0, 160, 160);
        blurring.setBlurredView(blurred);
        Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        blurring.draw(new Canvas(bitmap));
        // When the scroll is honoured, pixel (80, 20) maps to content y 100, which is blue. If the
        // scroll were ignored, it would map to content y 20, which is red.
        assertEquals(Color.BLUE, bitmap.getPixel(80, 20));
    }
}
