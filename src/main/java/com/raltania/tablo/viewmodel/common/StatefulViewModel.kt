/*
 * Keeps a view model's state in a BehaviorSubject that is fed by a lazily built content source,
 * which subclasses supply through the onCreate hooks. load relays the source's values into the
 * subject and starts loading. It collects both subscriptions, plus any subclass bindings, in one
 * composite disposable. unload tears these down and unloads the source. Because state reads from
 * the subject, late subscribers still get the latest value.
 */
package com.raltania.tablo.viewmodel.common

import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel
import com.raltania.rx.kotlin.extensions.relayValues
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.types.ContentSource
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

abstract class StatefulViewModel<State> : ViewModel() {
    /**
     * When true, state drops consecutive equal values; a subclass can override this to receive
     * every emission.
     */
    protected open val statesDistinctUntilChanged = true

    protected abstract fun onCreateStateSource(): Observable<State>
    protected open fun onCreateStateReloader(): Observable<Any> = Observable.empty()
    protected open fun onCreateReloadOperation(source: Completable): Completable = source
    protected open fun onSetupBindings(disposable: CompositeDisposable) {}
    protected open fun onClearBindings() {}

    protected var disposable: CompositeDisposable? = null
    private val stateProperty = BehaviorSubject.create<State>()
    /**
     * Built on first use, so onCreateStateSource and onCreateStateReloader run then and not while
     * this class is being constructed.
     */
    private val stateContentSource by lazy {
        object : ContentSource<State>(
                onCreateStateSource(),
                onCreateStateReloader()
        ) {
            // Lets subclasses wrap the reload operation.
            override fun onCreateReloadOperation(): Completable
                    = this@StatefulViewModel.onCreateReloadOperation(super.onCreateReloadOperation())
        }
    }
    val reloadAction: VMAction0<Void> by lazy {
        stateContentSource.createReloadVMAction()
    }
    val state: Observable<State> by lazy {
        with (stateProperty) {
            // The flag is read only once, when state is first accessed, so later changes to it
            // have no effect.
            if (statesDistinctUntilChanged) {
                distinctUntilChanged()
            } else {
                this
            }
        }
    }

    @CallSuper
    fun load() {
        // A live container means load already ran; load can run again after unload because unload
        // sets this to null.
        if (disposable != null && disposable?.isDisposed == false) {
            Timber.w("Already loaded. Ignoring load request.")
            return
        }
        disposable = compositeDisposable {
            +(stateContentSource.values.relayValues(stateProperty))
            +(stateContentSource.load())
            // Inside the builder, disposable is the builder's own (CompositeDisposableDsl.disposable),
            // the new container, not this view model's property.
            onSetupBindings(disposable)
        }
    }

    @CallSuper
    fun unload() {
        // onClearBindings runs before disposal, while the subclass bindings are still active.
        onClearBindings()
        disposable?.dispose()
        disposable = null
        stateContentSource.unload()
    }

    @CallSuper
    override fun onCleared() {
        super.onCleared()
        // Clearing the view model also unloads it, releasing the subscriptions and the source's
        // loading.
        unload()
    }
}
