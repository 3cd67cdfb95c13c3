/*
 * Turns each distinct state emitted by a view model into a newly built child controller shown in
 * the frame. The view model is loaded when the view is created and unloaded when the view is
 * destroyed. The state stream is subscribed in onSetupBindings. Subclasses supply the view model
 * and the mapping from state to controller.
 */
package com.raltania.tablo.mobile.ui.common

import android.content.Context
import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

abstract class StatefulFrameController<State>(args: Bundle? = null) : FrameController(args) {

  protected abstract val viewModel: StatefulViewModel<State>

  protected abstract fun onCreateController(context: Context, state: State): Controller

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)
    viewModel.load()
  }

  override fun onDestroyView(view: View) {
    super.onDestroyView(view)
    viewModel.unload()
  }

  override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
    disposable.add(compositeDisposable {
      +bindState(context)
    })
  }

  /**
   * Override this to reshape or combine the state stream before it is bound.
   */
  protected open fun onSubscribeState(context: Context): Observable<State> = viewModel.state

  /**
   * Equal consecutive states are dropped, so a controller is built only when the state really
   * changes. States are handled on the main thread before any controller is swapped in.
   */
  protected open fun bindState(context: Context): Disposable = onSubscribeState(context)
    .distinctUntilChanged()
    .observeOn(AndroidSchedulers.mainThread())
    .safeSubscribe { state ->
      setContentController(onCreateController(context, state), ignoreIfSameType = false)
    }

}
