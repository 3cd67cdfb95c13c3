/*
 * Static entry points for binding view model actions to views, either with the shared ON_CLICK and
 * ON_PLAYABLE_KEY_PRESS strategies or with one supplied by the caller. Both shared strategies are
 * built with unsubscribeActionOnUnbind false, so runs they start are not disposed with the
 * binding. bindAsync waits for the action to arrive from a Single and binds only once it succeeds.
 */
package com.raltania.tablo.ui.rx.action;

import android.view.View;

import com.raltania.rx.observers.safeDisposableSingleObserver;
import com.raltania.tablo.ui.extensions.VMActionExtensionsKt;
import com.raltania.tablo.viewmodel.action.VMAction;
import com.raltania.tablo.viewmodel.action.VMAction0;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

public final class VMActions {

    // ================================================================
    // Default Bind Strategies
    // ================================================================

    public static final BindStrategy<View> ON_CLICK = new BindClick();
    /**
     * These strategies hold only a final flag and no per-view state, so each binding of every view
     * can share one instance.
     */
    public static final BindStrategy<View> ON_PLAYABLE_KEY_PRESS = new BindPlayableKey();

    // ================================================================
    // Bind Click (Adapters)
    // ================================================================

    public static <Action extends VMAction<R>, R> Disposable bindClick(Action action, View target, Function<Action, Disposable> executeAction) {
        return bind(action, target, ON_CLICK, executeAction);
    }

    public static <Action extends VMAction0<R>, R> Disposable bindClickAction0(Action action, View target) {
        // Limited to VMAction0 actions and runs them through the executor returned by
        // VMActionExtensionsKt.defaultExecutor().
        return bindClick(action, target, VMActionExtensionsKt.defaultExecutor());
    }

    // ================================================================
    // Bind General (Adapters)
    // ================================================================

    public static <Action extends VMAction<R>, R> Disposable bind(Action action, View target, BindStrategy<View> bindStrategy, Function<Action, Disposable> executeAction) {
        return bindStrategy.bind(action, target, executeAction);
    }

    public static <Action extends VMAction<R>, R> Disposable bindAsync(Single<Action> action, final View target, final BindStrategy<View> bindStrategy, final Function<Action, Disposable> executeAction) {
        // The returned composite holds the Single subscription and, once it succeeds, the binding
        // itself. Disposing it before success cancels the wait so no binding is made, and
        // disposing it afterwards removes the binding.
        final CompositeDisposable disposable = new CompositeDisposable();

        Disposable cancelDisposable = action.subscribeWith(new safeDisposableSingleObserver<Action>() {
            @Override
            public void onSuccess(Action action) {
                disposable.add(bindStrategy.bind(action, target, executeAction));
            }
        });
        disposable.add(cancelDisposable);

        return disposable;
    }
}
