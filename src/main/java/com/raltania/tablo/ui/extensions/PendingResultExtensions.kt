/*
 * Adapts a Play services PendingResult into an RxJava Single, where the result callback emits the
 * value and disposing the subscription cancels the pending result.
 */
package com.raltania.tablo.ui.extensions

import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.Disposable

fun <R : Result> PendingResult<R>.toSingle(): Single<R> {
    return Single.create { emitter: SingleEmitter<R> ->
        setResultCallback { result ->
            emitter.onSuccess(result)
        }

        // Disposing the subscription cancels the pending result.
        emitter.setDisposable(object : Disposable {
            // Disposed state comes from the emitter itself rather than from whether cancel() ran.
            override fun isDisposed(): Boolean {
                return emitter.isDisposed
            }

            override fun dispose() {
                cancel()
            }
        })
    }
}
