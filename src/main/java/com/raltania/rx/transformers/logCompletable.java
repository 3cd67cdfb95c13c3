/*
 * Logs a Completable's subscribe, error, completion and disposal through Timber at info level,
 * using the same tag prefix and optional message as the observable logger. Completion and disposal
 * lines carry the milliseconds since subscribe. That time is taken from a TimingStats object
 * created once per apply call and stamped when a subscriber arrives.
 */
package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;

import timber.log.Timber;

public final class logCompletable implements CompletableTransformer {
    private String mTag = "[rxLog]";
    private String mMessage = null;

    public logCompletable() {
    }

    public logCompletable(String tag) {
        // Example: tag "db" yields "[rxLog] [db]"; without a tag only "[rxLog]" is used.
        mTag += " [" + tag + "]";
    }

    public logCompletable(String tag, String message) {
        this(tag);
        mMessage = message;
    }

    @Override
    public CompletableSource apply(Completable upstream) {
        final TimingStats times = new TimingStats();
        return upstream.doOnSubscribe(
                d -> {
                    // Stamped before the log line, so later completion or disposal timings count
                    // from this subscribe.
                    times.markStartTime();
                    Timber.i(appendMessage(mTag + ": onSubscribe()", mMessage));
                })
                .doOnError(
                        throwable -> Timber.i(appendMessage(mTag + ": onError(" + throwable + ")", mMessage))
                )
                .doOnComplete(
                        () -> Timber.i(appendMessage(mTag + ": [" + times.timeSinceStart() + "ms] onCompleted()", mMessage))
                )
                .doOnDispose(
                        () -> Timber.i(appendMessage(mTag + ": [" + times.timeSinceStart() + "ms] onUnsubscribe()", mMessage))
                );
    }

    /**
     * A null message leaves the tag string alone; otherwise ": " and the message are appended.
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
            // A zero emission time means nothing was marked, so it falls back to the time since
            // start.
            if (mostRecentItemEmissionTime <= 0) return timeSinceStart();
            return Math.max(0, System.currentTimeMillis() - mostRecentItemEmissionTime);
        }

        public long timeSinceStart() {
            return System.currentTimeMillis() - startTime;
        }
    }
}
