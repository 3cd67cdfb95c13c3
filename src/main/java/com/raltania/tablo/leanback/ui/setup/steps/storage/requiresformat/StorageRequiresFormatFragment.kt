/*
 * Drives the step shown when the drive must be formatted before use. onCreateView builds the view,
 * then onSetupBindings ties three bindings to it. The first shows the drive name from
 * StorageRequiresFormat states of SetupStorageVM. The second asks for confirmation and then runs
 * the view model's format action. The third confirms before dismissing without storage. Each
 * binding returns a Disposable, and onSetupBindings gathers them in one composite.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.requiresformat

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
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class StorageRequiresFormatFragment : SetupStorageStateFragment() {

    private lateinit var mainView: StorageRequiresFormatView

    private val viewModel by TabloViewModelProviderDelegate(SetupStorageVM::class)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = StorageRequiresFormatView(inflater.context)
        return mainView
    }

    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        +bindHardDriveName(context)
        +bindFormatStorageAction(context)
        +bindContinueWithoutStorageAction(context)
    }

    /**
     * Other states are filtered out, so the name changes only while the state is
     * StorageRequiresFormat; results move to the main thread because they set view text.
     */
    private fun bindHardDriveName(context: Context): Disposable {
        val requiresFormat = viewModel.state
                .filter { it is SetupStorageVM.State.StorageRequiresFormat }
                .map { it as SetupStorageVM.State.StorageRequiresFormat }
                .observeOn(AndroidSchedulers.mainThread())

        return requiresFormat.safeSubscribe {
            mainView.hardDriveName = it.storageName.getLocalizedString(context)
        }
    }

    private fun bindContinueWithoutStorageAction(context: Context): Disposable {
        // The dialog is 325 dp wide. take(1) keeps only the first answer: true dismisses the step,
        // and false completes with no effect.
        val closeAction0 = VMAction0.createFromCompletable<Void> {
            SelectItemDialog.requestConfirmation(
                    context,
                    context.getString(R.string.setup_storage_continue_without_storage_title),
                    context.getString(R.string.setup_storage_continue_without_storage_message),
                    confirmLabel = context.getString(R.string.setup_storage_continue_without_storage_continue),
                    cancelLabel = context.getString(R.string.setup_storage_continue_without_storage_dismiss),
                    widthDp = 325
            )
                    .take(1)
                    .flatMapCompletable {
                        if (it) dismiss() else Completable.complete()
                    }
        }
        return mainView.bindSkipButtonAction0(closeAction0)
    }

    private fun bindFormatStorageAction(context: Context): Disposable {
        // On confirm, switchMap runs the view model's format action, and onErrorComplete drops its
        // errors so this action ends quietly. A cancel yields an empty Observable.
        val formatAction = VMAction0 {
            SelectItemDialog.requestConfirmation(
                    context,
                    title = "Format Hard Drive?",
                    message = "This will <strong>erase</strong> all of its contents.",
                    confirmLabel = "Format Drive",
                    cancelLabel = "Dismiss"
            )
                    .take(1)
                    .switchMap {
                        if (it) {
                            viewModel.formatStorageAction.execute()
                                    .onErrorComplete()
                        } else Observable.empty()
                    }
        }

        // The button's enabled state follows the view model's format action. This binding goes
        // into the base class's disposable, when that is not null, rather than into the returned
        // composite.
        disposable?.add(formatAction.bindEnabled(viewModel.formatStorageAction.isEnabled))
        // Here the view's continue button is the one that starts formatting.
        return mainView.bindContinueButtonAction0(formatAction)
    }
}
