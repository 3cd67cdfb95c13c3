/*
 * Shows the software-upgrade step of setup. onCreateView builds a SetupSoftwareUpgradeView, and
 * onSetupBindings then ties it to two view models: the setup state picks the device picture, and
 * the view's button starts the update action. Both bindings read mainView, so onCreateView must
 * run before onSetupBindings.
 */
package com.raltania.tablo.leanback.ui.setup.steps.swupgrade

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.tablo.TabloDeviceImage
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM
import com.raltania.tablo.viewmodel.leanback.softwareupdating.SoftwareUpdateVM

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class SetupSoftwareUpgradeFragment : ReactiveLeanbackFragment() {

    private val viewModel by TabloViewModelProviderDelegate(SetupVM::class)
    private val softwareUpdateVM by TabloViewModelProviderDelegate(SoftwareUpdateVM::class)

    /**
     * Set in onCreateView. Reading it earlier throws, because it is a lateinit property.
     */
    private lateinit var mainView: SetupSoftwareUpgradeView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainView = SetupSoftwareUpgradeView(inflater.context)
        return mainView
    }


    override fun onSetupBindings(context: Context): CompositeDisposable {
        // Both subscriptions are returned in one CompositeDisposable, so the caller can release
        // them together.
        return compositeDisposable {
            +bindDeviceImage()
            +mainView.bindButtonAction0(softwareUpdateVM.startUpdateAction)
        }
    }

    private fun bindDeviceImage(): Disposable {
        // Only SoftwareUpdate states get through, so the cast after the filter cannot fail, and
        // other states leave the last picture in place. Delivery moves to the main thread because
        // the update touches a view.
        return viewModel.state
            .filter { state -> state is SetupVM.State.SoftwareUpdate }
            .map { state -> state as SetupVM.State.SoftwareUpdate }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(
                onNextBlock = { state ->
                    mainView.setDeviceImage(TabloDeviceImage.imageResourceForTablo(state.tabloType))
                }
            )
    }
}
