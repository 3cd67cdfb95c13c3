/*
 * Binds a view model action to a View's clicks: each click runs the supplied executor on the
 * action. The action's enabled stream drives View.setEnabled, and for ExecutingStateView targets
 * its executing stream drives setIsExecuting, both observed on the main thread. All subscriptions
 * share one CompositeDisposable. The returned Disposable disposes it and then clears the click
 * listener, so the view stops triggering the action. With unsubscribeActionOnUnbind true, each
 * run's Disposable joins that composite, so disposing the binding disposes runs still in flight.
 */
package com.raltania.tablo.ui.rx.action;

import android.view.View;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.viewmodel.action.VMAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import timber.log.Timber;

public final class BindClick extends BindStrategy<View> {

    // ================================================================
    // Private Fields
    // ================================================================

    private final boolean mUnsubscribeActionOnUnbind;

    // ================================================================
    // Constructors
    // ================================================================

    public BindClick() {
        // By default, runs started by a click are not tracked and keep going after the binding is
        // disposed.
        this(false);
    }

    public BindClick(boolean unsubscribeActionOnUnbind) {
        mUnsubscribeActionOnUnbind = unsubscribeActionOnUnbind;
    }

    // ================================================================
    // Extends BindStrategy<View>
    // ================================================================

    @Override
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected <Action extends VMAction<R>, R> Disposable onBind(Action action, View target, Function<Action, Disposable> executeAction) {
        CompositeDisposable disposable = new CompositeDisposable();
        bindExecuteOnClick(disposable, action, target, executeAction);
        bindEnabledState(disposable, action, target);

        if (target instanceof ExecutingStateView) {
            ExecutingStateView executingStateTarget = (ExecutingStateView) target;
            bindExecutingState(disposable, action, executingStateTarget);
        }

        // The composite is disposed before the listener is cleared. isDisposed reports only the
        // composite's state.
        return new Disposable() {
            @Override
            public void dispose() {
                disposable.dispose();
                BindClick.this.onUnBind(target);
            }

            @Override
            public boolean isDisposed() {
                return disposable.isDisposed();
            }
        };
    }

    @Override
    protected void onUnBind(View target) {
        target.setOnClickListener(null);
    }

    // ================================================================
    // Private Bind Helpers
    // ================================================================

    private <Action extends VMAction<R>, R> void bindExecuteOnClick(
            CompositeDisposable disposable,
            Action action,
            View target,
            Function<Action, Disposable> executeAction)
    {
        // A View holds one click listener, so binding a second action to the same view with this
        // strategy replaces the first.
        target.setOnClickListener(v -> {
            try {
                Disposable actionDisposable = executeAction.apply(action);
                // Without the flag, the run's Disposable is dropped and nothing here can stop it
                // later.
                if (mUnsubscribeActionOnUnbind) { // maintain a reference to each action
                    disposable.add(actionDisposable);
                }
            } catch (Throwable e) {
                // Any Throwable from the executor is logged and swallowed, so a failing action
                // does not propagate out of the click handler.
                Timber.e(e, "bindExecuteOnClick(): Action failed to execute.");
            }
        });
    }

    private <Action extends VMAction<R>, R> void bindEnabledState(
            CompositeDisposable disposable,
            Action action,
            View target) {
        // Views must be updated on the main thread, so the enabled stream is moved there whatever
        // scheduler it emits on.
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
            // Only reached for ExecutingStateView targets; other views ignore the executing
            // stream.
            disposable.add(action.isExecuting()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new safeDisposableObserver<Boolean>() {
                        @Override public void onNext(Boolean b) {
                            target.setIsExecuting(b);
                        }
                    }));
    }
}
