/*
 * Concrete observer that ignores completion and keeps the parent's error logging.
 */
package com.raltania.rx.observers

class defaultSafeDisposableCompletableObserver : safeDisposableCompletableObserver()
