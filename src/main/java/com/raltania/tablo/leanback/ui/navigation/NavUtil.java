/*
 * Static helpers that turn a Backstack back-navigation into a Completable run on the Android main
 * thread, and wrap that Completable as a view-model action.
 */
package com.raltania.tablo.leanback.ui.navigation;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

public final class NavUtil {
    private NavUtil() {
    }

    // =========================================================================
    public static VMAction0<Void> createGoBackAction(Backstack backstack) {
        return VMAction0.createFromCompletable(() -> goBack(backstack));
    }

    public static Completable goBack(Backstack backstack) {
        // fromRunnable defers goBack until subscription, and subscribeOn moves that work onto the
        // main thread.
        return Completable.fromRunnable(backstack::goBack).subscribeOn(AndroidSchedulers.mainThread());
    }
}
