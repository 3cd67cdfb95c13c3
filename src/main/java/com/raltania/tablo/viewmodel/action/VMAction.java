/*
 * Runs view-model actions only when enabled, tracks whether one is executing, and republishes
 * every value and error to shared streams. performAction reads the enabled state once, sets
 * executing on the internal scheduler, subscribes to the action, forwards each value to mValues,
 * and finally clears executing. The enabled state combines mExecuting with an externally bound
 * mEnabled, so an action reports disabled while it runs. Every execution is composed with
 * addToQueue on the shared mQueue, and subclasses supply the action Observable.
 */
package com.raltania.tablo.viewmodel.action;

import com.raltania.rx.ObservableQueue;
import com.raltania.rx.transformers.addToQueue;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class VMAction<R> {
    private final ObservableQueue mQueue = new ObservableQueue();
    private final AtomicInteger mExecutionIDFactory = new AtomicInteger(0);
    /**
     * Holds the id of the execution that last set executing to true; doOnDispose compares against
     * it so disposing an older execution cannot clear a newer one's flag.
     */
    private final AtomicInteger mCurrentExecutionID = new AtomicInteger(0);
    private final Scheduler mInternalScheduler = Schedulers.newThread();
    private final BehaviorSubject<Boolean> mExecuting = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> mEnabled = BehaviorSubject.createDefault(true);
    private final PublishSubject<R> mValues = PublishSubject.create();
    private final PublishSubject<Throwable> mErrors = PublishSubject.create();
    /**
     * Works at field initialisation because mExecuting and mEnabled are declared above and are
     * therefore already assigned when isEnabled() and isExecuting() run.
     */
    private final StateObserver mStateObserver = new StateObserver(isEnabled(), isExecuting());
    private Disposable mEnabledDisposable;

    public StateObserver getStateObserver() {
        return mStateObserver;
    }

    public Observable<Boolean> isExecuting() {
        return mExecuting.distinctUntilChanged();
    }

    public Observable<Boolean> isEnabled() {
        // Both subjects have defaults, so this emits at once; executing true with enabled true
        // gives false, which is why a running action reads as disabled.
        return Observable.combineLatest(mExecuting, mEnabled, new BiFunction<Boolean, Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean executing, Boolean enabled) throws Throwable {
                return !executing && enabled;
            }
        }).distinctUntilChanged();
    }

    public Observable<R> getValues() {
        return mValues;
    }

    public Observable<Throwable> getErrors() {
        return mErrors;
    }

    public Disposable bindEnabled(Observable<Boolean> enabled) {
        // Dropping the previous binding first means only one source drives mEnabled at a time.
        unbindEnabled();

        // onErrorComplete turns a failure of the bound source into completion, so mEnabled simply
        // keeps its last value instead of receiving an error.
        return mEnabledDisposable = enabled
                .onErrorComplete()
                .observeOn(mInternalScheduler)
                .subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean enabledValue) {
                mEnabled.onNext(enabledValue);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public Disposable bindEnabled(boolean initialValue, Observable<Boolean> enabled) {
        // Prepending initialValue sets mEnabled right away, even if the bound source has not
        // emitted yet.
        return bindEnabled(Observable.just(initialValue)
                .concatWith(enabled)
        );
    }

    public void unbindEnabled() {
        if (mEnabledDisposable != null) {
            mEnabledDisposable.dispose();
            mEnabledDisposable = null;
        }
    }

    public static final class StateObserver {
        private final Observable<Boolean> isEnabledSource;
        private final Observable<Boolean> isExecutingSource;

        public StateObserver(Observable<Boolean> isEnabledSource, Observable<Boolean> isExecutingSource) {
            this.isEnabledSource = isEnabledSource;
            this.isExecutingSource = isExecutingSource;
        }

        public Observable<Boolean> subscribeEnabled() {
            return isEnabledSource;
        }

        public Observable<Boolean> subscribeExecuting() {
            return isExecutingSource;
        }
    }

    public static final class NotEnabledError extends RuntimeException {
        public NotEnabledError(String message) {
            super(message);
        }

        public NotEnabledError(String message, Throwable cause) {
            super(message, cause);
        }

        public NotEnabledError(Throwable cause) {
            super(cause);
        }
    }

    protected Observable<R> performAction(
            Observable<R> createAction) {

        // defer gives each subscription a fresh id and evaluates the enabled state at subscribe
        // time rather than at call time.
        return Observable.defer(() -> {
            // Assign an ID so after execution we can determine if we may dispose

            int executionID = mExecutionIDFactory.incrementAndGet();

            // take(1) reads the current enabled value once; a false value throws NotEnabledError,
            // which then takes the onErrorResumeNext path below.
            return isEnabled()
                    .take(1)
                    .map(enabled -> {
                        if (!enabled) {
                            throw new NotEnabledError("Action is not enabled");
                        }

                        return enabled;
                    })
                    .concatWith(Observable.<Boolean>fromRunnable(() -> {
                        mCurrentExecutionID.set(executionID);
                        mExecuting.onNext(true);

                    })
                            .subscribeOn(mInternalScheduler)
                    )
                    .ignoreElements()
                    .andThen(Observable.defer(() -> createAction))
                    .concatMap((r) -> {
                        return Observable.fromRunnable(() -> {
                                    mValues.onNext(r);
                                })
                                .subscribeOn(mInternalScheduler)
                                .ignoreElements()
                                .andThen(Observable.just(r));

                    })
                    .onErrorResumeNext((e) -> {
                        // Errors from the enabled check or from the action are published to
                        // mErrors and swallowed, so the returned Observable completes normally and
                        // callers must watch getErrors().
                        return Observable.<R>fromRunnable(() -> {
                                    mErrors.onNext(e);
                                    mExecuting.onNext(false);
                                })
                                .subscribeOn(mInternalScheduler);
                    })
                    .concatWith(Observable.<R>fromRunnable(() -> {
                                mExecuting.onNext(false);
                            })
                            .subscribeOn(mInternalScheduler)
                    )
                    .doOnDispose(() -> {
                        // Example: execution 1 sets the current id to 1, then execution 2 sets it
                        // to 2; disposing execution 1 sees 1 != 2 and returns without touching the
                        // flag.
                        if (executionID != mCurrentExecutionID.get()) {
                            // Another execution is current; leave its state alone.

                            return;
                        }

                        // Reset the executing state since we have been disposed.

                        mExecuting.onNext(false);
                    });
        })
                .subscribeOn(mInternalScheduler)
                .compose(new addToQueue<>(mQueue));
    }
}
