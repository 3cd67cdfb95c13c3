/*
 * Shows the storage-unavailable setup screen and binds it to the shared setup storage view model.
 * Once bindings start, StorageUnavailable states choose which storage explanation the view shows.
 * The view's button is tied to an action that asks the user to confirm before the screen is
 * dismissed. onCreateView must run before onSetupBindings, because both bindings use mainView.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.unavailable

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.leanback.setup.steps.SetupStorageVM

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

class StorageUnavailableFragment
    : SetupStorageStateFragment() {

    private val viewModel : SetupStorageVM by TabloViewModelProviderDelegate(SetupStorageVM::class)
    // Assigned only in onCreateView; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var mainView: StorageUnavailableView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        mainView = StorageUnavailableView(inflater.context)

        return mainView
    }

    // Both bindings go into one composite, so disposing the returned Disposable stops the state
    // listener and the click binding together.
    override fun onSetupBindings(context: Context): Disposable {

        return compositeDisposable {

            +bindTabloType()
            +bindContinueWithoutStorageAction(context)
        }
    }

    private fun bindTabloType() : Disposable {

        // The filter lets only StorageUnavailable states through, so the cast cannot fail. Results
        // are observed on the main thread because setTabloType changes views.
        return viewModel.state
                .filter { it is SetupStorageVM.State.StorageUnavailable } // Only emit the state changes for when there is no storage
                .cast(SetupStorageVM.State.StorageUnavailable::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { state ->

                    mainView.setTabloType(state.tabloType)
                }
    }

    // The confirmation dialog is built inside the completable action rather than up front, so it
    // appears only when the action runs.
    private fun bindContinueWithoutStorageAction(context: Context) : Disposable {

        //-- Set our button up to request confirmation from the user before we actually perform the continue action
        val action = VMAction0.createFromCompletable<Void> {

            //-- Request confirmation from the user
            SelectItemDialog.requestConfirmation(
                    context,
                    context.getString(R.string.setup_storage_continue_without_storage_title),
                    context.getString(R.string.setup_storage_continue_without_storage_message),
                    context.getString(R.string.setup_storage_continue_without_storage_continue),
                    context.getString(R.string.setup_storage_continue_without_storage_dismiss),
                    450,
                    325)
                    .take(1) // Ignore all but the first selection made
                    .flatMapCompletable { confirmedContinue ->

                        if (confirmedContinue)
                            // If the user declines, the action completes without dismissing and
                            // the user stays on this screen.
                            dismiss()
                        else
                            Completable.complete()
                    }
        }

        // Disposing the returned value removes the button's click binding.
        return mainView.bindButtonAction0(action)
    }
}
