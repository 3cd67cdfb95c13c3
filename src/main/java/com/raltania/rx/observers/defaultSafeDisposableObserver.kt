/*
 * Concrete observer that ignores items and completion, and only logs errors.
 */
package com.raltania.rx.observers

class defaultSafeDisposableObserver<T> : safeDisposableObserver<T>()
