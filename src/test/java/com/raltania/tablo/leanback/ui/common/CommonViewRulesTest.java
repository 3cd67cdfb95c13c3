/*
 * Checks shared leanback views directly, without an activity: SpinnerLayout's measured size,
 * TriangularBadgeView's invalidation on a colour change, and TextInputDialogView's separate
 * caption and subtitle. The exactly helper builds an EXACTLY measure spec for the measure calls.
 */
package com.raltania.tablo.leanback.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.raltania.tablo.leanback.ui.common.dialog.TextInputDialogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The leanback UI's shared views: the spinner layout's measure, the grid badge's redraw, the text input dialog's fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonViewRulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void spinnerLayoutMeasuresAChildByItsOwnSizeAndMargins() {
        SpinnerLayout layout = new SpinnerLayout(mContext);
        View child = new View(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 20);
        params.setMargins(5, 5, 5, 5);
        layout.addView(child, params);
        // The layout is offered exactly 200x100 yet measures 60x30: the child's own 50x20 plus 5
        // pixels of margin on each side.
        layout.measure(exactly(200), exactly(100));
        assertEquals(50, child.getMeasuredWidth());
        assertEquals(20, child.getMeasuredHeight());
        assertEquals(60, layout.getMeasuredWidth());
        assertEquals(30, layout.getMeasuredHeight());
    }

    @Test
    public void badgeShownAtItsSizeAsksForARedrawWhenItsColourChanges() {
        TriangularBadgeView badge = new TriangularBadgeView(mContext);
        badge.measure(exactly(32), exactly(32));
        badge.layout(0, 0, 32, 32);
        // Drawing once at the laid-out size clears the dirty state, so the later check sees only
        // what setColor causes.
        badge.draw(new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
        assertFalse(badge.isDirty());
        badge.setColor(Color.RED);
        // Changing the colour must invalidate the badge.
        assertTrue(badge.isDirty());
    }

    @Test
    public void textInputDialogKeepsSubtitleAndCaptionApart() {
        TextInputDialogView view = new TextInputDialogView(mContext);
        // Caption is set before subtitle, so a setter that wrote both fields would fail the
        // caption check.
        view.setCaption("Caption");
        view.setSubtitle("Subtitle");
        assertEquals("Caption", view.getCaption().toString());
        assertEquals("Subtitle", view.getSubtitle().toString());
    }
}
