/*
 * Keeps reactive bindings alive only from onStart to onStop. onStart builds a fresh composite from
 * onSetupBindings and then requests default focus. onStop disposes the composite and clears the
 * reference.
 */
package com.raltania.tablo.leanback.ui.common

import android.content.Context

import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

abstract class ReactiveLeanbackFragment : LeanbackFragment() {
    protected var disposable: CompositeDisposable? = null

    override fun onStart() {
        super.onStart()

        disposable = setupBindings(requireView().context)

        onRequestDefaultFocus()
    }

    override fun onStop() {
        super.onStop()

        disposable?.dispose()
        disposable = null
    }

    protected fun setupBindings(context: Context) = compositeDisposable {
        +onSetupBindings(context)
    }

    /**
     * The default returns an empty composite, so a subclass with no bindings still has something
     * to dispose.
     */
    protected open fun onSetupBindings(context: Context): Disposable {
        return CompositeDisposable()
    }

    protected open fun onRequestDefaultFocus() { }
}
