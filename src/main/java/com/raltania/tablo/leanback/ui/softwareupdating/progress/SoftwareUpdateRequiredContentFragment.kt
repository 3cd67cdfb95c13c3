/*
 * Shows a screen saying a software update is required, with a start-update control bound to
 * SoftwareUpdateVM and the Back key mapped to deselecting the current Tablo. onCreate injects
 * dependencies, onCreateView builds the view and stores it in contentView, and onViewCreated and
 * the bindings then use that stored view. contentView is lateinit, so onSetupBindings must run
 * after onCreateView.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.extensions.isBack
import com.raltania.tablo.viewmodel.leanback.softwareupdating.SoftwareUpdateVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel

import io.reactivex.rxjava3.disposables.Disposable

import javax.inject.Inject

class SoftwareUpdateRequiredContentFragment : ReactiveLeanbackFragment() {

    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    private val viewModel: SoftwareUpdateVM by TabloViewModelProviderDelegate(SoftwareUpdateVM::class)

    /**
     * This is assigned only in onCreateView.
     */
    private lateinit var contentView: SoftwareUpdateRequiredView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so tabloManagerVM is already set when the base
        // class's lifecycle work starts.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SoftwareUpdateRequiredView(inflater.context).also { contentView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contentView.let {
            it.description = view.context.getString(R.string.software_update_required_description)
            // Back leaves this Tablo instead of closing the screen
            it.dispatchKeyDelegate = { event ->
                if (event.isBack(KeyEvent.ACTION_DOWN)) {
                    // onErrorComplete swallows a failed deselect, so Back then has no visible
                    // effect.
                    tabloManagerVM.deselectTabloAction.execute()
                        .onErrorComplete()
                        .safeSubscribe()
                    // Returning true consumes the Back press, while false lets other keys continue
                    // through normal dispatch.
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        +bindStartUpdateAction()
    }

    /**
     * The view's start control triggers startUpdateAction, and this binding is released along with
     * the composite.
     */
    private fun bindStartUpdateAction() =
        contentView.bindStartUpdateAction(viewModel.startUpdateAction)
}
