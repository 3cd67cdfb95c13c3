/*
 * Base observer whose onNext and onComplete do nothing, so subclasses override only what they
 * need. Each instance records a Throwable when it is constructed. onError logs the received error
 * and that creation trace under TracePrintLock. It then rethrows the error as OnErrorException
 * when the shared printStackTraces flag is set, a flag the Completable and Single variants also
 * read.
 */
package com.raltania.rx.observers

import io.reactivex.rxjava3.observers.DisposableObserver

import timber.log.Timber

abstract class safeDisposableObserver<T> : DisposableObserver<T>() {

    companion object {
        // When true, unhandled onError() calls rethrow as OnErrorException
        var printStackTraces = false
    }

    /**
     * Created with the observer, so its stack trace marks where the subscription was set up.
     */
    private val sourceTrace = Throwable("SafeDisposableObserver.Trace")

    override fun onNext(t: T) {
        // NOP
    }

    override fun onComplete() {
        // nothing to do by default
    }

    override fun onError(e: Throwable) {
        synchronized(TracePrintLock) {
            Timber.d("---------------------------------------------------------------")
            Timber.d(e, "safeDisposableObserver.onError()")
            Timber.d(sourceTrace, "safeDisposableObserver.trace()")
            // The throw leaves the synchronized block, so the lock is released as the exception
            // propagates.
            if (printStackTraces) {
                throw OnErrorException("Unhandled onError()", e)
            }
        }
    }

    class OnErrorException : RuntimeException {
        constructor() : super()
        constructor(message: String?) : super(message)
        constructor(message: String?, cause: Throwable?) : super(message, cause)
        constructor(cause: Throwable?) : super(cause)
        constructor(
            message: String?,
            cause: Throwable?,
            enableSuppression: Boolean,
            writableStackTrace: Boolean
        ) : super(message, cause, enableSuppression, writableStackTrace)
    }
}
