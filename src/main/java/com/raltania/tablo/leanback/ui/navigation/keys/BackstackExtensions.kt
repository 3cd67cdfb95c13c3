/*
 * Backstack extensions that wrap navigation calls in view-model actions. Each action builds a
 * Completable that runs the move (go to, replace top, go up) on the Android main thread. Going
 * back is delegated to NavUtil.
 */
package com.raltania.tablo.leanback.ui.navigation.keys

import com.raltania.tablo.leanback.ui.navigation.NavUtil
import com.raltania.tablo.viewmodel.action.VMAction0
import com.zhuinden.simplestack.Backstack

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

/**
 * The lambda is passed to createFromCompletable, so the Completable is built by that factory
 * rather than here.
 */
fun Backstack.createGoToAction(key: BaseKey): VMAction0<Void> {
    return VMAction0.createFromCompletable {
        Completable
            .fromRunnable { this.goTo(key) }
            .subscribeOn(AndroidSchedulers.mainThread())
    }
}

/**
 * direction defaults to REPLACE and is turned into the backstack's raw form before replaceTop.
 */
fun Backstack.createReplaceTopAction(key: BaseKey, direction: StateChangeDirection = StateChangeDirection.REPLACE): VMAction0<Void> {
    return VMAction0.createFromCompletable {
        Completable
            .fromRunnable { this.replaceTop(key, direction.toRaw()) }
            .subscribeOn(AndroidSchedulers.mainThread())
    }
}

/**
 * Unlike the others, this one is delegated to NavUtil.
 */
fun Backstack.createGoBackAction(): VMAction0<Void> {
    return NavUtil.createGoBackAction(this)
}

fun Backstack.createGoUpToAction(key: BaseKey): VMAction0<Void> {
    return VMAction0.createFromCompletable {
        Completable
            .fromRunnable { this.goUp(key) }
            .subscribeOn(AndroidSchedulers.mainThread())
    }
}
