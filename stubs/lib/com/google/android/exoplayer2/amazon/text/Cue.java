/*
 * Replacement for the ExoPlayer Amazon port's Cue (not served by any registry): a caption cue of
 * ExoPlayer 2.19.1 with its text.
 */
package com.google.android.exoplayer2.amazon.text;

public final class Cue {

    public final CharSequence text;
    private final com.google.android.exoplayer2.text.Cue mCue;

    public Cue(com.google.android.exoplayer2.text.Cue cue) {
        mCue = cue;
        text = cue.text;
    }

    public com.google.android.exoplayer2.text.Cue getCue() {
        return mCue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Cue && mCue.equals(((Cue) other).mCue);
    }

    @Override
    public int hashCode() {
        return mCue.hashCode();
    }
}
