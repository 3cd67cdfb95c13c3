/*
 * Concrete single observer that ignores success values and only logs errors.
 */
package com.raltania.rx.observers

class defaultSafeDisposableSingleObserver<T> : safeDisposableSingleObserver<T>()
