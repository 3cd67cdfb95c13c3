/*
 * Replacement for the ExoPlayer Amazon port's SubtitleView (not served by any registry): a frame
 * holding ExoPlayer 2.19.1's SubtitleView, which draws the cues.
 */
package com.google.android.exoplayer2.amazon.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.amazon.text.Cue;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleView extends FrameLayout {

    private final com.google.android.exoplayer2.ui.SubtitleView mView;

    public SubtitleView(Context context) {
        super(context);
        mView = new com.google.android.exoplayer2.ui.SubtitleView(context);
        addView(mView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A null list throws NullPointerException in this stub, unlike ExoPlayer's SubtitleView, which
     * treats null as no cues.
     */
    public void setCues(List<Cue> cues) {
        final List<com.google.android.exoplayer2.text.Cue> exoCues = new ArrayList<>();
        for (Cue cue : cues) {
            exoCues.add(cue.getCue());
        }
        mView.setCues(exoCues);
    }

    public void setUserDefaultTextSize() {
        mView.setUserDefaultTextSize();
    }

    public void setUserDefaultStyle() {
        mView.setUserDefaultStyle();
    }

    public void setFixedTextSize(int unit, float size) {
        mView.setFixedTextSize(unit, size);
    }
}
