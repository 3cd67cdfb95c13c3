package com.raltania.tablo.leanback.ui.common

import android.content.Context

import androidx.fragment.app.Fragment

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.common.StatefulViewModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 *  States provide their own [Fragment] display.
 */
abstract class StatefulContentFragment<State> : ContentFragmentLeanback() {

    protected abstract val viewModel: StatefulViewModel<State>


    protected var disposable: CompositeDisposable? = null

    /**
     * Make first view model load call.
     */
    override fun onStart() {
        super.onStart()

        // Bindings are made before load() so the first state emitted by the load reaches the
        // subscriber.
        disposable = setupBindings(contentView.context)
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()

        // Unload comes before disposing, and the composite is nulled so a later addDisposable
        // before the next onStart does nothing.
        viewModel.unload()

        disposable?.dispose()
        disposable = null
    }

    /**
     * @return composite disposable holding the state binding and any bindings added by
     * [onSetupBindings].
     */
    protected fun setupBindings(context: Context): CompositeDisposable {
        return compositeDisposable {
            +bindState(context)
            +onSetupBindings(context)
        }
    }

    protected fun addDisposable(d: Disposable) {
        // Does nothing while the fragment is stopped, because the composite is null outside
        // onStart to onStop.
        this.disposable?.add(d)
    }

    protected open fun onSetupBindings(context: Context): Disposable {
        return CompositeDisposable()
    }

    protected open fun bindState(context: Context): Disposable {
        return viewModel
            .state
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // Each distinct state builds a new Fragment and hands it to the content endpoint
                // on the main thread.
                contentEndpoint.accept(onCreateFragment(context, it))
            }
    }

    /**
     * Entry point for a subclass to construct the [Fragment] shown for the given
     * [viewModel] [state].
     */
    protected abstract fun onCreateFragment(context: Context, state: State): Fragment
}
