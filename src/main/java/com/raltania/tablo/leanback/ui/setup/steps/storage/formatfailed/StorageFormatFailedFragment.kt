/*
 * Format-failed screen of the storage step, whose only binding is the skip button. Pressing it
 * opens a confirmation dialog. Confirming calls the inherited dismiss() to leave the step, while
 * cancelling completes without doing anything and leaves the user on this screen.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.formatfailed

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

class StorageFormatFailedFragment : SetupStorageStateFragment() {

    private lateinit var mainView: StorageFormatFailedView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        // Kept in mainView so onSetupBindings can reach the skip button; the bindings rely on
        // onCreateView having run first.
        mainView = StorageFormatFailedView(context)
        return mainView
    }

    override fun onSetupBindings(context: Context): Disposable {
        return compositeDisposable {
            +bindContinueWithoutStorageAction(context)
        }
    }

    private fun bindContinueWithoutStorageAction(context: Context) : Disposable {
        val action = VMAction0.createFromCompletable<Void> {
            // take(1) keeps only the first answer from the dialog, so the resulting Completable
            // finishes as soon as the user chooses.
            SelectItemDialog.requestConfirmation(
                context = context,
                title = context.getString(R.string.setup_storage_continue_without_storage_title),
                message = context.getString(R.string.setup_storage_continue_without_storage_message),
                confirmLabel = context.getString(R.string.setup_storage_continue_without_storage_continue),
                cancelLabel = context.getString(R.string.setup_storage_continue_without_storage_dismiss),
                widthDp = 325
            )
            .take(1)
                .flatMapCompletable { didConfirm ->
                    if (didConfirm) {
                        // Confirming leaves the step through the base class, which decides between
                        // going back and completing setup storage.
                        dismiss()
                    } else {
                        // Declining completes at once, so the action ends and the screen stays as
                        // it is.
                        Completable.complete()
                    }
                }
        }
        // The returned Disposable joins the composite built in onSetupBindings and holds the click
        // binding.
        return mainView.bindSkipButtonAction0(action)
    }
}
