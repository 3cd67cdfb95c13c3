package com.raltania.player.exoplayer;

/**
 * Data class to represent state associated with an ExoPlayer.
 */
public final class ExoPlayerState {
    /**
     * Immutable snapshot; a new instance is pushed for every change so BehaviorSubject subscribers
     * see each transition as a distinct value.
     */
    private final int mState;
    private final boolean mPlayWhenReady;

    public ExoPlayerState(int state, boolean playWhenReady) {
        mState = state;
        mPlayWhenReady = playWhenReady;
    }

    /**
     * @return One of the {@code STATE_} constants defined in {@code ExoPlayerDelegate}.
     */
    public int getState() {
        return mState;
    }

    /**
     * @return Whether playback should proceed when {@link #getState} is {@code STATE_READY}.
     */
    public boolean isPlayWhenReady() {
        return mPlayWhenReady;
    }
}
