/*
 * Shows the reconnect view for a storage disk that was removed and wires its skip button to a
 * confirm-then-dismiss action. onCreateView stores the view in mainView, and onSetupBindings reads
 * it, so bindings must be set up only after the view exists. A click opens a confirmation dialog,
 * and accepting it calls dismiss() from SetupStorageStateFragment.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.requiresreconnect

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Storage disk was removed, re-attach is needed.
 */
class StorageRequiresReconnectFragment : SetupStorageStateFragment() {

    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainView: StorageRequiresReconnectView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        StorageRequiresReconnectView(inflater.context).also { mainView = it }

    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        +bindContinueWithoutStorageAction(context)
    }

    private fun bindContinueWithoutStorageAction(context: Context): Disposable {
        // The dialog's result stream is cut to its first answer by take(1), so the Completable can
        // finish. True runs dismiss(), and false completes at once, leaving the step showing.
        val action = VMAction0.createFromCompletable<Void> {
            SelectItemDialog
                .requestConfirmation(
                    context = context,
                    title = context.getString(R.string.setup_storage_continue_without_storage_title),
                    message = context.getString(R.string.setup_storage_continue_without_storage_message),
                    confirmLabel = context.getString(R.string.setup_storage_continue_without_storage_continue),
                    cancelLabel = context.getString(R.string.setup_storage_continue_without_storage_dismiss),
                    widthDp = 325
                )
                .take(1)
                .flatMapCompletable { accepted ->
                    if (accepted) dismiss() else Completable.complete()
                }
        }
        // The action is bound to the view's only button, and the returned Disposable ends up in
        // the composite built by onSetupBindings.
        return mainView.bindSkipButtonAction0(action)
    }
}
