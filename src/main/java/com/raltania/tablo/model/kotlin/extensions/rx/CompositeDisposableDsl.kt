/*
 * Builds a CompositeDisposable by running a receiver block at construction, where unary plus and
 * onDispose add disposables and set a flag; reading disposable afterwards logs a warning if the
 * block added none.
 */
package com.raltania.tablo.model.kotlin.extensions.rx

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * Used to build composite disposables using the DSL for [compositeDisposable]
 */
class CompositeDisposableDsl internal constructor(initializer: CompositeDisposableDsl.() -> Unit) {

    // TODO: Only enable this when logging is enabled
    private var initializerAddedDisposables = false

    private val _disposable = CompositeDisposable()

    val disposable: CompositeDisposable
        get() {
            if (!initializerAddedDisposables) {
                // TRACE_INDEX picks a stack frame above this getter, so the warning names a
                // caller's source position.
                val traceElement = Throwable().stackTrace[TRACE_INDEX]
                Timber.w(
                        "compositeDisposable block did not add any disposables. Did you " +
                                "forget to add '+'? " +
                                "(${traceElement.fileName}:${traceElement.lineNumber})")
            }

            return _disposable
        }

    init {
        initializer()
    }

    /**
     * Wraps block as a Disposable, so disposing the composite runs it.
     */
    fun onDispose(block: () -> Unit) {
        initializerAddedDisposables = true

        _disposable.add(
                object : Disposable {
                    override fun dispose() = block()

                    // Reports the whole composite's disposed state rather than tracking whether
                    // block itself has run.
                    override fun isDisposed() = disposable.isDisposed
                })
    }

    operator fun Disposable.unaryPlus() {
        _disposable.add(this)
        initializerAddedDisposables = true
    }

    companion object {

        private const val TRACE_INDEX = 2
    }
}
