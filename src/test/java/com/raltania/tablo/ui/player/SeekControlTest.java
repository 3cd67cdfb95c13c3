/*
 * Tests SeekControl by laying it out at 432×40 px with a 60 000 duration and a listener that
 * records each callback in mHeard. Synthetic MotionEvents go straight to onTouchEvent, and the
 * test checks the position and the order of the callbacks. One further check only requires that
 * CutTransitionController.skipAhead(null) returns without throwing.
 */
package com.raltania.tablo.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Trick play's seek bar: a drag maps onto the recording's length, clamped at both ends; a disabled bar ignores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SeekControlTest {

    private final List<String> mHeard = new ArrayList<>();

    private SeekControl bar() {
        SeekControl bar = new SeekControl(RuntimeEnvironment.getApplication());
        // Measuring and laying out with exact sizes fixes the width that touches are mapped across
        // at 432.
        bar.measure(View.MeasureSpec.makeMeasureSpec(432, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 432, 40);
        bar.setDuration(60_000L);
        bar.setSeekChangedListener(new SeekControl.OnSeekChangedListener() {
            @Override public void onSeekChanged(SeekControl seekControl) { mHeard.add("seek " + seekControl.getPosition()); }
            @Override public void onTouchBegin() { mHeard.add("begin"); }
            @Override public void onTouchEnd() { mHeard.add("end"); }
        });
        return bar;
    }

    private static boolean touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The y of 20 is the bar's vertical middle, and meta state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 20f, 0);
        try {
            // Returns whether the bar consumed the event, and finally recycles the obtained event
            // even if onTouchEvent throws.
            return view.onTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    @Test
    public void dragSeeksWithinTheLengthAndReportsTouchBeginAndEnd() {
        SeekControl bar = bar();
        // The track starts one 8 dp thumb in from the left edge and ends one thumb in from the
        // right. A touch at thumb + width / 2 is its midpoint, giving 30 000 of 60 000.
        float thumb = 8f * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        float width = 432 - 2 * thumb;
        touch(bar, MotionEvent.ACTION_DOWN, thumb + width / 2);
        assertEquals(30_000L, bar.getPosition());
        // x = -50 is left of the track and clamps to 0, and x = 1000 is past its end and clamps to
        // the full 60 000.
        touch(bar, MotionEvent.ACTION_MOVE, -50f);
        assertEquals(0L, bar.getPosition());
        touch(bar, MotionEvent.ACTION_UP, 1000f);
        assertEquals(60_000L, bar.getPosition());
        // Each touch reports one seek; begin comes before the first and end after the last.
        assertEquals(List.of("begin", "seek 30000", "seek 0", "seek 60000", "end"), mHeard);
    }

    @Test
    public void disabledBarIgnoresTouches() {
        SeekControl bar = bar();
        bar.setEnabled(false);
        // A disabled bar returns false from onTouchEvent and leaves its position at its starting
        // 0.
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, 200f));
        assertEquals(0L, bar.getPosition());
        assertEquals(List.of(), mHeard);
    }

    @Test
    public void skipAheadBeforeAnyPositionIsIgnored() {
        // no position has been seen yet, so there is no cut to skip to
        new CutTransitionController().skipAhead(null);
    }
}
