/*
 * Works like the click binding, but triggers the action from key events that
 * KeyEventUtil.isPlayableKey accepts when called with 0. Matching events are reported as handled
 * even when the executor throws, while others return false so normal key handling continues. The
 * enabled and executing streams drive the view on the main thread. Everything goes into one
 * CompositeDisposable, whose disposal also removes the key listener. With
 * unsubscribeActionOnUnbind true, each run's Disposable is also tracked, so disposing the binding
 * disposes runs still in flight.
 */
package com.raltania.tablo.ui.rx.action;

import android.view.KeyEvent;
import android.view.View;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.action.VMAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import timber.log.Timber;

public final class BindPlayableKey extends BindStrategy<View> {

    // ================================================================
    // Private Fields
    // ================================================================

    private final boolean mUnsubscribeActionOnUnbind;

    // ================================================================
    // Constructors
    // ================================================================

    public BindPlayableKey() {
        // By default, runs started from a key press are not tracked and outlive the binding.
        this(false);
    }

    public BindPlayableKey(boolean unsubscribeActionOnUnbind) {
        mUnsubscribeActionOnUnbind = unsubscribeActionOnUnbind;
    }

    // ================================================================
    // Extends BindStrategy<View>
    // ================================================================

    @Override
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected <Action extends VMAction<R>, R> Disposable onBind(Action action, View target, Function<Action, Disposable> executeAction) {
        CompositeDisposable sub = new CompositeDisposable();
        bindExecuteOnPlayableKeyDown(sub, action, target, executeAction);
        bindEnabledState(sub, action, target);

        if (target instanceof ExecutingStateView) {
            ExecutingStateView executingStateTarget = (ExecutingStateView) target;
            bindExecutingState(sub, action, executingStateTarget);
        }

        // Disposes the subscriptions and then clears the key listener. isDisposed reflects only
        // the composite.
        return new Disposable() {
            @Override
            public void dispose() {
                sub.dispose();
                BindPlayableKey.this.onUnBind(target);
            }

            @Override
            public boolean isDisposed() {
                return sub.isDisposed();
            }
        };

    }

    @Override
    protected void onUnBind(View target) {
        target.setOnKeyListener(null);
    }

    // ================================================================
    // Private Bind Helpers
    // ================================================================

    private <Action extends VMAction<R>, R> void bindExecuteOnPlayableKeyDown(
            CompositeDisposable disposable,
            Action action,
            View target,
            Function<Action, Disposable> executeAction)
    {
        // A View holds one key listener, so this replaces any key listener set earlier, including
        // one from another binding.
        target.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View buttonView, int keyCode, KeyEvent event) {
                // onKey is called for every key event the view receives; only those passing
                // isPlayableKey run the action.
                if (KeyEventUtil.isPlayableKey(event, 0)) {
                    try {
                        Disposable actionDisposable = executeAction.apply(action);
                        if (mUnsubscribeActionOnUnbind) {
                            disposable.add(actionDisposable);
                        }
                        // The event is consumed so the view does not also handle it as a normal
                        // key press.
                        return true;
                    } catch (Throwable e) {
                        Timber.e(e, "bindExecuteOnPlayableKeyDown() error = " + e);
                        // A failing executor still consumes the event; the error is only logged.
                        return true;
                    }
                }
                // Non-playable keys fall through to the view's default key handling.
                return false;
            }
        });
    }

    private <Action extends VMAction<R>, R> void bindEnabledState(
            CompositeDisposable disposable,
            Action action,
            View target) {
        // setEnabled must run on the main thread, hence the observeOn.
        disposable.add(action.isEnabled()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean b) {
                        target.setEnabled(b);
                    }
                }));
    }

    private <Action extends VMAction<R>, R> void bindExecutingState(
            CompositeDisposable disposable,
            Action action,
            ExecutingStateView target) {
            // Only wired when the target implements ExecutingStateView.
            disposable.add(action.isExecuting()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new safeDisposableObserver<Boolean>() {
                        @Override public void onNext(Boolean b) {
                            target.setIsExecuting(b);
                        }
                    }));
    }
}
