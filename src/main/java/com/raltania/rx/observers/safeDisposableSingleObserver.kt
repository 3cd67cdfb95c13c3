/*
 * Single observer that ignores success values. On error it logs a separator, the error and a trace
 * taken when this observer was constructed, all under the shared TracePrintLock. If
 * safeDisposableObserver.printStackTraces is set, the error is rethrown wrapped in that class's
 * OnErrorException.
 */
package com.raltania.rx.observers

import io.reactivex.rxjava3.observers.DisposableSingleObserver

import timber.log.Timber

abstract class safeDisposableSingleObserver<T> : DisposableSingleObserver<T>() {

    private val sourceTrace = Throwable("SafeDisposableSingleObserver.Trace")

    override fun onSuccess(t: T) {
        // NOP
    }

    override fun onError(e: Throwable) {
        synchronized(TracePrintLock) {
            Timber.d("---------------------------------------------------------------")
            Timber.d(e, "safeDisposableSingleObserver.onError()")
            Timber.d(sourceTrace, "safeDisposableSingleObserver.trace()")
            if (safeDisposableObserver.printStackTraces) {
                throw safeDisposableObserver.OnErrorException("Unhandled onError()", e)
            }
        }
    }
}
