/*
 * Hosts the barrier screen shown when there is no subscription over HDMI. The fragment is
 * injected, builds its single view, and binds that view's button to the manager view model's
 * deselect action.
 */
package com.raltania.tablo.leanback.ui.tablo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject

class NoSubscriptionHDMIBarrierFragment : ReactiveLeanbackFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that managerVM is already set when the base
        // class's creation logic runs.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    @Inject
    lateinit var managerVM: TabloManagerViewModel

    private lateinit var mainView: NoSubscriptionHDMIBarrierView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        mainView = NoSubscriptionHDMIBarrierView(ctx)

        return mainView
    }

    /**
     * Depends on mainView having been assigned in onCreateView, since reading an unset lateinit
     * throws. The returned disposable holds the click binding.
     */
    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        +mainView.bindButtonAction0(managerVM.deselectTabloAction)
    }
}
