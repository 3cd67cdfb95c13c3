/*
 * Adapts an ExoPlayerDelegate to the reactive PlayerSession API. Delegate callbacks feed subjects
 * for video size, cues and errors, and load binds the delegate's state stream into mState, which
 * isBuffering, isPlaying and getState read. openMedia must run first because it calls load; close
 * runs stop, then release, then unload. Position, duration and buffered position are polled from
 * the delegate every 100 ms on the main thread.
 */
package com.raltania.player.legacy;

import android.net.Uri;

import com.raltania.player.exoplayer.ExoPlayerState;
import com.raltania.player.legacy.PlayerState.Buffering;
import com.raltania.player.legacy.PlayerState.End;
import com.raltania.player.legacy.PlayerState.Idle;
import com.raltania.player.legacy.PlayerState.Paused;
import com.raltania.player.legacy.PlayerState.PlaybackComplete;
import com.raltania.player.legacy.PlayerState.Prepared;
import com.raltania.player.legacy.PlayerState.Preparing;
import com.raltania.player.legacy.PlayerState.Started;
import com.raltania.player.legacy.PlayerState.Stopped;
import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.logCompletable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements a {@link PlayerSession} by looking at the state of the wrapped
 * {@link ExoPlayerDelegate}, which abstracts the implementation of the ExoPlayer class.
 */
@Deprecated
public final class TabloExoPlayerSessionLegacy implements PlayerSession, ExoPlayerDelegate.Listener {

    /**
     * The constructor registers this session as its listener, so the listener callbacks below
     * receive its events.
     */
    private final ExoPlayerDelegate<?> mPlayerDelegate;
    /**
     * Holds no value until the first Started state triggers a captions attempt; after that it
     * replays the latest result.
     */
    private final BehaviorSubject<Boolean> mClosedCaptionsTrackAvailable;
    /**
     * Starts as Idle. playerStateForExoState reads its current value, so each new state depends on
     * the one before it.
     */
    private final BehaviorSubject<PlayerState> mState;
    /**
     * A PublishSubject, so subscribers only see cue lists emitted after they subscribe.
     */
    private final PublishSubject<List<ExoPlayerDelegate.CueHolder>> mClosedCaptionCues;
    /**
     * Empty until the first onVideoSizeChanged, then replays the latest size.
     */
    private final BehaviorSubject<VideoSize> mVideoSize;
    private final PublishSubject<Throwable> mErrorSubject;

    /**
     * Null while unloaded; otherwise it holds the two bindings created by setupBindings.
     */
    private CompositeDisposable mDisposable;

    public TabloExoPlayerSessionLegacy(ExoPlayerDelegate<?> playerDelegate) {
        mPlayerDelegate = playerDelegate;
        mPlayerDelegate.setListener(this);

        mClosedCaptionsTrackAvailable = BehaviorSubject.create();
        mState = BehaviorSubject.createDefault(new PlayerState.Idle());
        mClosedCaptionCues = PublishSubject.create();
        mVideoSize = BehaviorSubject.create();
        mErrorSubject = PublishSubject.create();
    }

    public void load() {
        // Disposing the old bindings first stops repeated openMedia calls from stacking duplicate
        // subscriptions.
        unload();
        mDisposable = setupBindings();
    }

    public void unload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            // Cleared after dispose so that a second unload does nothing.
            mDisposable = null;
        }
    }

    private CompositeDisposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindExoPlayerState());
        disposable.add(bindClosedCaptionsTrackAvailable());

        return disposable;
    }

    private Disposable bindExoPlayerState() {
        // The delegate's state is a BehaviorSubject, so the latest state arrives at once.
        // concatMapCompletable applies states one at a time in arrival order. Through
        // onErrorComplete, an unknown state code ends this binding quietly, and later states are
        // ignored until load runs again.
        return mPlayerDelegate.getExoPlayerState()
                .concatMapCompletable(this::transitionToState)
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableCompletableObserver());
    }

    private Disposable bindClosedCaptionsTrackAvailable() {
        // Each Started emission, including repeats, re-enables the captions track on the main
        // thread and publishes whether that succeeded.
        return mState
                .filter(state -> state.isState(Started.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<PlayerState>() {
                    @Override
                    public void onNext(PlayerState state) {
                        boolean success = mPlayerDelegate.setCaptionsTrackEnabled(true);
                        mClosedCaptionsTrackAvailable.onNext(success);
                    }
                });
    }

    @Override
    public Completable close() {
        // concatArray starts release only after stop completes, so the last states emitted are
        // Stopped and then End.
        return Completable.concatArray(stop(), release());
    }

    private Completable stop() {
        // Built lazily: the state is set only on subscription, after the delegate's stop has run.
        Completable stateTransition = performStateTransition(new Stopped());
        return Completable
                .fromRunnable(mPlayerDelegate::stop)
                .concatWith(stateTransition);
    }

    private Completable release() {
        Completable stateTransition = performStateTransition(new End());
        return Completable
                .fromRunnable(mPlayerDelegate::release)
                .concatWith(stateTransition)
                .andThen(Completable.fromRunnable(this::unload));
    }

    @Override
    public Completable openMedia(URI mediaUri) {
        // Runs as soon as openMedia is called, not on subscription, so the bindings exist even if
        // the result is never subscribed.
        load();
        return Observable.just(mediaUri)
                .map(uri -> Uri.parse(uri.toString()))
                .switchMapCompletable(uri -> {
                    if (uri.toString().contains("file://")) {
                        return openMPEG2Media(uri);
                    } else {
                        return openHLSMedia(uri);
                    }
                })
                .compose(new logCompletable("openMedia"));
    }

    private Completable openHLSMedia(final Uri mediaUri) {
        return Completable
                .fromRunnable(() -> mPlayerDelegate.openHLSMedia(mediaUri))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private Completable openMPEG2Media(final Uri mediaUri) {
        return Completable
                .fromRunnable(() -> mPlayerDelegate.openMPEG2Media(mediaUri))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Long> getPositionMillis() {
        // Ticks on the computation scheduler. LATEST drops ticks that pile up while the main
        // thread is busy, and distinctUntilChanged makes a paused position emit only once.
        return Observable.interval(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .toFlowable(BackpressureStrategy.LATEST)
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .map(tick -> mPlayerDelegate.getCurrentPositionMillis()).distinctUntilChanged();
    }

    @Override
    public Observable<Long> getDurationMillis() {
        return Observable
                .interval(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .toFlowable(BackpressureStrategy.LATEST)
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .map(tick -> {
                    final long duration = mPlayerDelegate.getDurationMillis();
                    // LENGTH_UNSET (-1) is reported as 0, while a known duration such as 60000
                    // passes through unchanged.
                    return duration == ExoPlayerDelegate.LENGTH_UNSET ? 0 : duration;
                })
                .distinctUntilChanged();
    }

    @Override
    public Observable<Long> getBufferedPositionMillis() {
        return Observable.interval(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .toFlowable(BackpressureStrategy.LATEST)
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .map(tick -> mPlayerDelegate.getBufferedPositionMillis()).distinctUntilChanged();
    }

    @Override
    public Observable<Boolean> isBuffering() {
        // Because mState starts as Idle, a new session reports true until the delegate reaches a
        // state past preparation.
        return mState.map(state -> state.isState(Buffering.class)
                || state.isState(Idle.class)
                || state.isState(Preparing.class));
    }

    @Override
    public Observable<Boolean> isPlaying() {
        // Only Started counts as playing; Paused, Prepared and Buffering all map to false.
        return mState.map(state -> state.isState(Started.class));
    }

    @Override
    public Completable pause() {
        // Control methods do not set mState themselves; the resulting state arrives from the
        // delegate through bindExoPlayerState.
        return Completable
                .fromRunnable(mPlayerDelegate::pause)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable play() {
        return Completable
                .fromRunnable(mPlayerDelegate::play)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable togglePlayback() {
        return Completable
                .fromRunnable(mPlayerDelegate::togglePlayback)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable seekToPosition(long positionMillis) {
        return Completable
                .fromRunnable(() -> mPlayerDelegate.seekToPosition(positionMillis))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Boolean> isClosedCaptionsTrackAvailable() {
        return mClosedCaptionsTrackAvailable.distinctUntilChanged();
    }

    @Override
    public Completable setClosedCaptionsEnabled(boolean enabled) {
        return Completable.complete();
    }

    @Override
    public Observable<List<ExoPlayerDelegate.CueHolder>> getClosedCaptionCues() {
        return mClosedCaptionCues;
    }

    @Override
    public Observable<VideoSize> getVideoSize() {
        // VideoSize keeps Object equality, so each new instance from onVideoSizeChanged counts as
        // distinct, and only a re-emitted identical instance is dropped.
        return mVideoSize.distinctUntilChanged();
    }

    @Override
    public Observable<Throwable> getErrors() {
        return mErrorSubject;
    }

    @Override
    public Observable<PlayerState> getState() {
        // PlayerState objects also compare by identity, so only a repeated instance is dropped.
        // The BUFFER round trip keeps every state without dropping any.
        return mState.distinctUntilChanged()
                .toFlowable(BackpressureStrategy.BUFFER)
                .toObservable();
    }

    private Completable transitionToState(ExoPlayerState exoPlayerState) {
        return performStateTransition(playerStateForExoState(
                exoPlayerState.getState(),
                exoPlayerState.isPlayWhenReady()));
    }

    private Completable performStateTransition(PlayerState playerState) {
        // Lazy: mState changes only when the returned Completable is subscribed.
        return Completable.fromRunnable(() -> setPlayerState(playerState));
    }

    /**
     * @return A {@link PlayerState} generated from the raw {@link ExoPlayerState} state.
     */
    private PlayerState playerStateForExoState(int playerState, boolean playWhenReady) {
        // Never null, because mState is created with an Idle default.
        PlayerState currentState = mState.getValue();
        switch (playerState) {
            case ExoPlayerDelegate.STATE_IDLE:
                return new Idle();
            case ExoPlayerDelegate.STATE_BUFFERING:
                // Traced from Idle: the first STATE_BUFFERING gives Preparing, the second gives
                // Prepared, and any later one gives Buffering.
                if (currentState.isState(Idle.class)) {
                    return new Preparing();
                } else if (currentState.isState(Preparing.class)) {
                    return new Prepared();
                }

                return new Buffering();
            case ExoPlayerDelegate.STATE_READY:
                // For example, STATE_READY with playWhenReady true gives Started, and with false
                // gives Paused.
                if (playWhenReady) {
                    return new Started();
                }

                return new Paused();
            case ExoPlayerDelegate.STATE_ENDED:
                return new PlaybackComplete();
            default:
                // Codes outside 1 to 4 throw here, which ends the bindExoPlayerState subscription.
                throw new IllegalArgumentException("Unknown exoplayer state: " + playerState);
        }
    }

    private void setPlayerState(PlayerState playerState) {
        mState.onNext(playerState);
    }

    /* ExoPlayerDelegate.Listener */

    @Override
    public void onVideoSizeChanged(
            int width,
            int height,
            int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {

        // The rotation is dropped, and the pixel width-to-height ratio is stored as the aspect
        // ratio.
        mVideoSize.onNext(new VideoSize(width, height, pixelWidthHeightRatio));
    }

    @Override
    public void onLoadError(Throwable throwable) {
        // Load errors and playback errors share one stream, so subscribers cannot tell them apart.
        mErrorSubject.onNext(throwable);
    }

    @Override
    public void onPlaybackError(Throwable throwable) {
        mErrorSubject.onNext(throwable);
    }

    @Override
    public void onCues(List<ExoPlayerDelegate.CueHolder> cues) {
        // Forwarded unchanged; a subscriber that joins later does not receive earlier lists.
        mClosedCaptionCues.onNext(cues);
    }

    @Override
    public void onRenderedFirstFrame() {

    }
}
