package com.raltania.player.legacy;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.android.exoplayer2.amazon.text.Cue;
import com.google.common.base.Optional;
import com.raltania.player.exoplayer.ExoPlayerState;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.http.UserAgentInterceptor;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

/**
 * Wraps the interface of the ExoPlayer in a way that can safely be used by the consuming
 * {@link TabloExoPlayerSessionLegacy} while allowing other concrete implementations of this class
 * to modify their implementation in order to have the same interface.
 * <p>
 * This way, the implementation can be swapped out without requiring changes to the consumer.
 */
@Deprecated
public abstract class ExoPlayerDelegate<TAudioCapabilities> implements SurfaceHolder.Callback {

    /**
     * These values are mapped to PlayerState by the session; any other value makes that mapping
     * throw IllegalArgumentException.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /**
     * Return this to indicate that the length is unknown.
     */
    public static final int LENGTH_UNSET = -1;

    private final BehaviorSubject<Optional<Surface>> mSurface;
    private final BehaviorSubject<ExoPlayerState> mExoPlayerState;

    private Listener mListener;

    /**
     * The constructor only checks its arguments for null and sets up the subjects; context,
     * displayMetrics, audioCapabilities and the passthrough flag are not kept here, so subclasses
     * must store what they need.
     */
    public ExoPlayerDelegate(
            Context context,
            SurfaceHolder surfaceHolder,
            DisplayMetrics displayMetrics,
            TAudioCapabilities audioCapabilities,
            boolean sourceSurroundSoundPassthrough) {

        // Fail fast if one of these objects is null
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (surfaceHolder == null) {
            throw new IllegalArgumentException("SurfaceHolder is null");
        }
        if (displayMetrics == null) {
            throw new IllegalArgumentException("DisplayMetrics is null");
        }
        if (audioCapabilities == null) {
            throw new IllegalArgumentException("AudioCapabilities is null");
        }

        // Starts as absent so a subscriber never waits for a first value before the surface
        // exists.
        mSurface = BehaviorSubject.createDefault(Optional.<Surface>absent());
        // Seeds the state with idle and playWhenReady true, so the session's state binding gets an
        // initial value as soon as it subscribes.
        mExoPlayerState = BehaviorSubject.createDefault(new ExoPlayerState(STATE_IDLE, true));
    }

    protected static OkHttpClient createOkHttpClient() {
        // Eight-second connect and read timeouts; the user agent interceptor is added for every
        // client.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addNetworkInterceptor(new UserAgentInterceptor())
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS);
        // Stetho is attached only when the app config allows it, as an extra network interceptor
        // after the user agent one.
        if (AppConfig.versionUsesStetho()) {
            clientBuilder.addNetworkInterceptor(new StethoInterceptor());
        }

        return clientBuilder.build();
    }

    public abstract void release();

    public abstract void openHLSMedia(Uri mediaPath);

    public abstract void openMPEG2Media(Uri mediaPath);

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public abstract void togglePlayback();

    public abstract void seekToPosition(long positionMillis);

    public abstract long getCurrentPositionMillis();

    public abstract long getBufferedPositionMillis();

    public abstract long getDurationMillis();

    public abstract boolean setCaptionsTrackEnabled(boolean enabled);

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Subclasses report every player state change through here; the session maps each emission to
     * a PlayerState.
     */
    protected void setExoPlayerState(ExoPlayerState exoPlayerState) {
        mExoPlayerState.onNext(exoPlayerState);
    }

    /**
     * May be null until setListener is called, so subclasses must check before notifying.
     */
    protected Listener getListener() {
        return mListener;
    }

    public Observable<ExoPlayerState> getExoPlayerState() {
        return mExoPlayerState;
    }

    /* SurfaceHolder.Callback overrides */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is published as soon as it is created so the player can render into it.
        Optional<Surface> surface = Optional.of(holder.getSurface());
        mSurface.onNext(surface);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.d("surfaceChanged() called with: holder = [" + holder + "], format = [" + format
                + "], width = [" + width + "], height = [" + height + "]");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Publishing absent tells subscribers the surface can no longer be drawn on.
        mSurface.onNext(Optional.<Surface>absent());
    }

    /**
     * An interface for listening to events that pertain to the state of the ExoPlayer.
     */
    public interface Listener {

        /**
         * Called when the video's frame dimensions have changed.
         *
         * @param width                    The video width in pixels.
         * @param height                   The video height in pixels.
         * @param unappliedRotationDegrees For videos that require a rotation, this is the clockwise
         *                                 rotation in degrees.
         * @param pixelWidthHeightRatio    The width to height ratio of each pixel.
         */
        void onVideoSizeChanged(
                int width,
                int height,
                int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        /**
         * Called when loading media that has been opened has encountered an error.
         *
         * @param throwable The cause of the failure.
         */
        void onLoadError(Throwable throwable);

        /**
         * Called when a playback error occurs.
         *
         * @param throwable The cause of the failure.
         */
        void onPlaybackError(Throwable throwable);

        /**
         * Called when the current {@link Cue}(s) change.
         *
         * @param cues The {@link Cue}(s).
         */
        void onCues(List<CueHolder> cues);

        /**
         * Called when the renderers render the first frame.
         */
        void onRenderedFirstFrame();
    }

    /**
     * Holds a cue as an opaque object, so that our app doesn't depend upon the cue classes.
     */
    public static final class CueHolder {

        private final Object mCue;

        public CueHolder(Object cue) {
            mCue = cue;
        }

        /**
         * @return This value should be cast as type {@code Cue} in the Amazon jar.
         */
        public Object getCue() {
            return mCue;
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash are delegated to the wrapped cue, so a null cue makes both throw
            // NullPointerException.
            if (this == other) {
                return true;
            }
            if (other != null && getClass() == other.getClass()) {
                CueHolder cueHolder = (CueHolder) other;
                return mCue.equals(cueHolder.mCue);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return mCue.hashCode();
        }

        @Override
        public String toString() {
            return "CueHolder(cue=" + stringifyCue(mCue) + ")";
        }

        /**
         * Only Amazon Cue objects print their text; anything else prints as unknown. A Cue whose
         * text is null throws here.
         */
        private static String stringifyCue(Object cue) {
            if (cue instanceof Cue) {
                return ((Cue) cue).text.toString();
            }

            return "unknown";
        }
    }
}
