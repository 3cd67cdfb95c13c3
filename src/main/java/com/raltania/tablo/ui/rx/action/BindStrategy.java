/*
 * Defines how a view model action is wired to a UI target. bind forwards to the subclass's onBind,
 * which installs listeners and returns a Disposable that undoes the wiring. onUnBind removes
 * whatever onBind installed on the target. It is protected so CompositeBindStrategy, in the same
 * package, can call it on its child strategies.
 */
package com.raltania.tablo.ui.rx.action;

import com.raltania.tablo.viewmodel.action.VMAction;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

public abstract class BindStrategy<Target> {

    protected BindStrategy() {}

    // ================================================================
    // Public API
    // ================================================================

    public <Action extends VMAction<R>, R> Disposable bind(Action action, Target target, Function<Action, Disposable> executeAction) {
        // Callers go through bind; it adds nothing beyond delegating to onBind.
        return onBind(action, target, executeAction);
    }

    // ================================================================
    // Bind Strategy Overrides
    // ================================================================

    protected abstract <Action extends VMAction<R>, R> Disposable onBind(Action action, Target target, Function<Action, Disposable> executeAction);

    protected abstract void onUnBind(Target target);
}
