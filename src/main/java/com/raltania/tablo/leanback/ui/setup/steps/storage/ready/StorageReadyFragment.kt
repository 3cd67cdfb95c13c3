/*
 * Shows the storage-ready step: onCreateView builds a StorageReadyView and keeps it in mainView,
 * and onSetupBindings later wires that view's continue button to close this step.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.ready

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class StorageReadyFragment : SetupStorageStateFragment() {

    /**
     * Because this is lateinit, onSetupBindings must run only after onCreateView has set it.
     */
    private lateinit var mainView: StorageReadyView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = StorageReadyView(inflater.context)
        return mainView
    }

    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        // The unary plus adds the click binding to the composite, so disposing the composite
        // unbinds the button; a press runs dismiss() as a Completable.
        with(mainView) { +bindContinueButtonAction0(VMAction0.createFromCompletable { dismiss() }) }
    }
}
