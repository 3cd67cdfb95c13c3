package com.raltania.player.legacy;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import java.net.URI;
import java.util.List;

/**
 * Represents an opened video player.
 */
public interface PlayerSession {

    /**
     * Closes the video player that was opened by the {@link Player} that created this session.
     *
     * @return A {@link Completable} that represents the async operation of closing the video player.
     */
    Completable close();

    Completable openMedia(URI mediaUri);

    Completable seekToPosition(long positionMillis);

    /**
     * These position and duration streams poll the player every 100 ms and emit only when the
     * value changes.
     */
    Observable<Long> getPositionMillis();

    Observable<Long> getDurationMillis();

    Observable<Long> getBufferedPositionMillis();

    Observable<Boolean> isBuffering();

    Observable<Boolean> isPlaying();

    Completable play();

    Completable pause();

    Completable togglePlayback();

    Observable<Boolean> isClosedCaptionsTrackAvailable();

    /**
     * The legacy session completes this at once without changing the captions track.
     */
    Completable setClosedCaptionsEnabled(boolean enabled);

    Observable<List<ExoPlayerDelegate.CueHolder>> getClosedCaptionCues();

    Observable<VideoSize> getVideoSize();

    Observable<Throwable> getErrors();

    Observable<PlayerState> getState();

    final class VideoSize {

        private final int mWidth;
        private final int mHeight;
        private final float mAspectRatio;

        public VideoSize(int width, int height, float aspectRatio) {
            mWidth = width;
            mHeight = height;
            mAspectRatio = aspectRatio;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public float getAspectRatio() {
            return mAspectRatio;
        }
    }
}
