/*
 * Shows the Locast sign-in view and binds its login control to ConfigureLocastVM's loginAction,
 * alongside the base class bindings.
 */
package com.raltania.tablo.leanback.ui.settings.locast.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.locast.ConfigureLocastVM
import io.reactivex.rxjava3.disposables.Disposable

class LocastLoginFragment : ReactiveLeanbackFragment() {

    private val viewModel: ConfigureLocastVM by TabloViewModelProviderDelegate(ConfigureLocastVM::class)

    private lateinit var view: LocastLoginView

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val context = inflater.context
        view = LocastLoginView(context)
        return view
    }

    /**
     * This must run after onCreateView has set view, because reading the lateinit earlier throws.
     * Base and login bindings share one disposable, so they are released together.
     */
    override fun onSetupBindings(context: Context): Disposable {
        return compositeDisposable {
            +super.onSetupBindings(context)
            +bindLoginAction()
        }
    }

    private fun bindLoginAction(): Disposable {
        // The returned Disposable ends this binding when the composite above is disposed.
        return view.bindLoginAction(viewModel.loginAction)
    }
}
