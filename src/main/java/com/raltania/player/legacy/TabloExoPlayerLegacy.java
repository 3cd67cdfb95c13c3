package com.raltania.player.legacy;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.amazon.audio.AudioCapabilities;
import com.raltania.player.exoplayer.AudioCapabilitiesProvider;
import com.raltania.player.legacy.amazon.DefaultExoPlayerDelegate;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

@Deprecated
public final class TabloExoPlayerLegacy implements Player {

    private final boolean mSurroundSoundPassthrough;

    /**
     * The passthrough flag is handed unchanged to each delegate this player creates.
     */
    public TabloExoPlayerLegacy(boolean surroundSoundPassthrough) {
        mSurroundSoundPassthrough = surroundSoundPassthrough;
    }

    public TabloExoPlayerLegacy() {
        // Surround sound passthrough is on by default.
        this(true);
    }

    /**
     * @param context        The {@link Context} that the video player will use throughout the session.
     * @param holder         The {@link SurfaceHolder} that the video player will render into.
     * @param displayMetrics The {@link DisplayMetrics} that will provide metrics about the current
     *                       display.
     * @return An {@link Observable} that emits a {@link PlayerSession} when the video player is
     * ready to be used.
     */
    @Override
    public Observable<? extends PlayerSession> open(
            Context context,
            SurfaceHolder holder,
            DisplayMetrics displayMetrics) {

        // The session is built on the main thread because it registers itself as the delegate's
        // listener.
        return createExoPlayerDelegate(context, holder, displayMetrics)
                .observeOn(AndroidSchedulers.mainThread())
                .map(TabloExoPlayerSessionLegacy::new);
    }

    private Observable<ExoPlayerDelegate<?>> createExoPlayerDelegate(
            Context context,
            SurfaceHolder holder,
            DisplayMetrics displayMetrics) {
        return createAmazonExoPlayerDelegate(context, holder, displayMetrics);
    }

    private Observable<ExoPlayerDelegate<?>> createAmazonExoPlayerDelegate(
            Context context,
            SurfaceHolder holder,
            DisplayMetrics displayMetrics) {

        return subscribeAudioCapabilitiesAmazon(context)
                .observeOn(AndroidSchedulers.mainThread())
                .map(capabilities -> new DefaultExoPlayerDelegate(context,
                        holder,
                        displayMetrics,
                        capabilities,
                        mSurroundSoundPassthrough));
    }

    private Observable<AudioCapabilities> subscribeAudioCapabilitiesAmazon(Context context) {
        // take(1) uses only the first audio capabilities reported, so later capability changes do
        // not create more delegates.
        return AudioCapabilitiesProvider.subscribeAudioCapabilities(context).take(1);
    }
}
