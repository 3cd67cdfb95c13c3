/*
 * Shows the last setup step: it builds a SetupCompleteView, binds its button to the continue
 * action of the shared SetupVM, and sets the device image once that view model's state is
 * Complete. mainView is assigned in onCreateView, and as a lateinit it throws if read earlier, so
 * onSetupBindings depends on the view already existing.
 */
package com.raltania.tablo.leanback.ui.setup.steps.complete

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
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class SetupCompleteFragment : ReactiveLeanbackFragment() {

    private val viewModel: SetupVM by TabloViewModelProviderDelegate(SetupVM::class)
    private lateinit var mainView: SetupCompleteView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = SetupCompleteView(inflater.context)
        return mainView
    }

    override fun onSetupBindings(context: Context) = compositeDisposable {
        +mainView.bindButtonAction0(viewModel.setupCompleteContinueAction)
        +bindDeviceImage()
    }

    /**
     * Drops every state except Complete, then switches to the main thread because the result
     * touches the view; each Complete that arrives sets the image for its Tablo type.
     */
    private fun bindDeviceImage() = viewModel.state
            .filter { it is SetupVM.State.Complete }
            .map { it as SetupVM.State.Complete }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { complete ->
                mainView.setDeviceImage(TabloDeviceImage.imageResourceForTablo(complete.tabloType))
            }

}
