/*
 * Completable observer that does nothing on completion. On error it logs the error and a trace of
 * where the observer was created, all under the shared lock. It then rethrows if the flag in
 * safeDisposableObserver is set.
 */
package com.raltania.rx.observers

import io.reactivex.rxjava3.observers.DisposableCompletableObserver

import timber.log.Timber

abstract class safeDisposableCompletableObserver : DisposableCompletableObserver() {

    /**
     * The stack is captured when the observer is built, so the log points at the code that
     * subscribed.
     */
    private val sourceTrace = Throwable("SafeDisposableCompletableObserver.Trace")

    override fun onComplete() {
        // nothing to do by default
    }

    override fun onError(e: Throwable) {
        synchronized(TracePrintLock) {
            Timber.d("---------------------------------------------------------------")
            Timber.d(e, "safeDisposableCompletableObserver.onError()")
            Timber.d(sourceTrace, "safeDisposableCompletableObserver.trace()")
            if (safeDisposableObserver.printStackTraces) {
                throw safeDisposableObserver.OnErrorException("Unhandled onError()", e)
            }
        }
    }
}
