/*
 * Hosts one SubtitleView as a full-size child and passes cue lists and text styling calls through
 * to it. Every constructor runs init, so the inner view exists before any setter can be called.
 * setCues turns each holder's opaque cue object back into a Cue before handing the list over.
 */
package com.raltania.player.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.amazon.text.Cue;
import com.google.android.exoplayer2.amazon.ui.SubtitleView;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Wraps the functionality of the {@link SubtitleView}, so that the rest of the app does not
 * depend on it directly.
 */
public final class SubtitleViewWrapper extends FrameLayout {

    /**
     * Created and attached by configureView during construction, so it is non-null by the time any
     * public method runs.
     */
    private SubtitleView mWrappedSubtitleView;

    public SubtitleViewWrapper(Context context) {
        super(context);
        init();
    }

    public SubtitleViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubtitleViewWrapper(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SubtitleViewWrapper(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        configureView();
    }

    public void setCues(List<IExoPlayer.CueHolder> cueHolders) {
        List<Cue> cues = transformAmazonCues(cueHolders);
        mWrappedSubtitleView.setCues(cues);
    }

    public void setUserDefaultTextSize() {
        mWrappedSubtitleView.setUserDefaultTextSize();
    }

    public void setUserDefaultStyle() {
        mWrappedSubtitleView.setUserDefaultStyle();
    }

    public void setFixedTextSize(int unit, float size) {
        mWrappedSubtitleView.setFixedTextSize(unit, size);
    }

    /**
     * Copies the holders into a new list in the same order. A null list throws
     * NullPointerException at the loop, and a holder whose object is not a Cue throws
     * ClassCastException at the cast.
     */
    private List<Cue> transformAmazonCues(List<IExoPlayer.CueHolder> cueHolders) {
        List<Cue> cues = Lists.newArrayList();
        for (IExoPlayer.CueHolder cueHolder : cueHolders) {
            cues.add((Cue) cueHolder.getCue());
        }

        return cues;
    }

    private void configureView() {
        // Clears any existing children so the wrapper holds exactly one subtitle view.
        removeAllViews();
        addView(mWrappedSubtitleView = createSubtitleView());

        // addView without explicit params gives the child this FrameLayout's default layout
        // params, so the cast succeeds. Both sizes are then set to MATCH_PARENT so the subtitles
        // fill the wrapper.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWrappedSubtitleView
                .getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
    }

    private SubtitleView createSubtitleView() {
        return new SubtitleView(getContext());
    }
}
