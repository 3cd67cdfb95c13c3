/*
 * Exposes finishing an activity as a VMAction0 that view models can run.
 */
package com.raltania.tablo.ui.extensions

import android.app.Activity
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

fun Activity.createFinishVMAction(): VMAction0<Void> {
    return VMAction0.createFromCompletable {
        // Subscribing on the main thread makes finish() run there, whichever thread executes the
        // action.
        Completable.fromRunnable {
            finish()
        }.subscribeOn(AndroidSchedulers.mainThread())
    }
}
