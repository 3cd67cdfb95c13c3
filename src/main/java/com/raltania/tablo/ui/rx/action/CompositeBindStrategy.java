/*
 * Applies several strategies to one view and one action, for example click and playable-key
 * triggers together. Each child's bind result goes into one CompositeDisposable. Disposing the
 * returned Disposable disposes every child binding, each of which clears its own listener. The
 * composite's onUnBind then calls every child's onUnBind again. With no binders, binding installs
 * nothing.
 */
package com.raltania.tablo.ui.rx.action;

import android.view.View;

import com.google.common.collect.Lists;
import com.raltania.tablo.viewmodel.action.VMAction;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class CompositeBindStrategy extends BindStrategy<View> {

    private final List<? extends BindStrategy<View>> mBinders;

    @SuppressWarnings("unchecked")
    public CompositeBindStrategy(BindStrategy<View>... binders) {
        // Children are bound and unbound in the order they were passed.
        mBinders = Lists.newArrayList(binders);
    }

    @Override
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected <Action extends VMAction<R>, R> Disposable onBind(Action action, View target, Function<Action, Disposable> executeAction) {
        CompositeDisposable disposable = new CompositeDisposable();
        for (BindStrategy<View> binder : mBinders) {
            disposable.add(binder.bind(action, target, executeAction));
        }

        return new Disposable() {
            @Override
            public void dispose() {
                disposable.dispose();
                // The children have already cleared their listeners when disposed; this repeats
                // onUnBind on each.
                CompositeBindStrategy.this.onUnBind(target);
            }

            @Override
            public boolean isDisposed() {
                return disposable.isDisposed();
            }
        };
    }

    @Override
    protected void onUnBind(View target) {
        for (BindStrategy<View> binder : mBinders) {
            binder.onUnBind(target);
        }
    }
}
