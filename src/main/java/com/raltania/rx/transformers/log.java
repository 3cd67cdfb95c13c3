/*
 * Passes items through unchanged while logging every lifecycle event through Timber at info level,
 * prefixed by a tag and optionally followed by a message. A TimingStats object created in apply
 * records the subscription time and the time of the last item. onNext lines show the milliseconds
 * since the previous item, or since subscribe for the first item. Completion and disposal lines
 * show the milliseconds since subscribe.
 */
package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

import timber.log.Timber;

/**
 * Logs the lifecycle events of the upstream {@link Observable} through Timber, together with
 * the time elapsed since subscription or since the previous item. The {@link #mTag} value will
 * be included in the log.
 */
public final class log<T> implements ObservableTransformer<T, T> {

    private String mTag = "[rxLog]";
    private String mMessage = null;

    public log() {
    }

    public log(String tag) {
        // Example: tag "net" gives the prefix "[rxLog] [net]".
        mTag += " [" + tag + "]";
    }

    public log(String tag, String message) {
        this(tag);
        mMessage = message;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // One instance per apply call, so every subscription to the returned observable updates
        // the same timestamps.
        final TimingStats times = new TimingStats();
        return upstream.doOnSubscribe(disposable -> {
                    times.markStartTime();
                    Timber.i(appendMessage(mTag + ": onSubscribe()", mMessage));
                }
        ).doOnNext(next -> {
                    // The gap is read before markItemEmitted, so it measures the time up to this
                    // item and is never forced to zero.
                    Timber.i(appendMessage(mTag + ": [" + times.timeSinceLastItemEmission() + "ms] onNext(" + next + ")", mMessage));
                    times.markItemEmitted();
                }
        ).doOnError(throwable -> Timber.i(appendMessage(mTag + ": onError(" + throwable + ")", mMessage))
        ).doOnComplete(() -> Timber.i(appendMessage(mTag + ": [" + times.timeSinceStart() + "ms] onCompleted()", mMessage))
        ).doOnDispose(() -> Timber.i(appendMessage(mTag + ": [" + times.timeSinceStart() + "ms] onUnsubscribe()", mMessage))
        );
    }

    /**
     * Adds ": message" only when one was given, e.g. "[rxLog]: onSubscribe(): loading".
     */
    private String appendMessage(String tagStr, String message) {
        if (message == null) {
            return tagStr;
        } else {
            return tagStr + ": " + message;
        }
    }

    private static final class TimingStats {
        public long startTime;
        public long mostRecentItemEmissionTime;

        public void markStartTime() {
            this.startTime = System.currentTimeMillis();
        }

        public void markItemEmitted() {
            this.mostRecentItemEmissionTime = System.currentTimeMillis();
        }

        public long timeSinceLastItemEmission() {
            // Zero means no item has been marked yet, so the first item reports the time since
            // subscribe.
            if (mostRecentItemEmissionTime <= 0) return timeSinceStart();
            // Clamped at zero in case the wall clock steps backwards.
            return Math.max(0, System.currentTimeMillis() - mostRecentItemEmissionTime);
        }

        public long timeSinceStart() {
            return System.currentTimeMillis() - startTime;
        }
    }
}
