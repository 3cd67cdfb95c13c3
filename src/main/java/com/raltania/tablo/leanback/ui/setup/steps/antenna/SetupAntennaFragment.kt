/*
 * Shows the antenna setup step as a single-button view and binds that button to the setup view
 * model's antenna-complete action. The view is created in onCreateView and kept in a lateinit
 * field that onSetupBindings reads. Bindings therefore have to be set up only after the view has
 * been created.
 */
package com.raltania.tablo.leanback.ui.setup.steps.antenna

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM
import io.reactivex.rxjava3.disposables.CompositeDisposable

class SetupAntennaFragment : ReactiveLeanbackFragment() {

    private lateinit var mainView: SetupAntennaView
    private val viewModel: SetupVM by TabloViewModelProviderDelegate(SetupVM::class)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        mainView = SetupAntennaView(context = context)
        return mainView
    }

    /**
     * The button's disposable is placed in the returned composite, so whoever disposes it also
     * removes the click binding.
     */
    override fun onSetupBindings(context: Context): CompositeDisposable = compositeDisposable {
        +mainView.bindButtonAction0(viewModel.setupAntennaCompleteAction)
    }
}
