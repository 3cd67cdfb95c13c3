/*
 * Checks that a GutterView stops following its shared tuner animator once it is detached from the
 * window. The view gets its tuned state and the animator before being attached, is attached and
 * then removed, and only afterwards does the animator move; the tuned call sign must stay fully
 * transparent.
 */
package com.raltania.tablo.leanback.ui.livetv;

import static org.junit.Assert.assertEquals;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.widget.FrameLayout;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.livetv.schedule.GutterView;

import io.reactivex.rxjava3.core.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The channel gutter cell of the live TV schedule and its shared tuner animator. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GutterViewTest {

    @Test
    public void aCellBoundBeforeAttachTakesNoTunerUpdatesOnceDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // A bare animator advanced by hand with setCurrentFraction, so no animation timing is
        // involved.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        GutterView gutter = new GutterView(activity);
        // The tuned state and animator are set while the view is still unattached.
        gutter.setTuned(Observable.just(true));
        gutter.setTunerAnimator(animator);

        root.addView(gutter);
        root.removeView(gutter);
        // Had the detached view kept listening, this halfway point would have raised the alpha
        // above 0.
        animator.setCurrentFraction(0.5f);

        assertEquals(0f, gutter.findViewById(R.id.callSignTuned).getAlpha(), 0f);
    }
}
