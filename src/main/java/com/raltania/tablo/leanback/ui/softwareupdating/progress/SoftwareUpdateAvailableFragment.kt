/*
 * Shows the software-update prompt as a container that swaps in a child fragment for each
 * SoftwareUpdateVM state. The view model's state stream drives both the child chosen in
 * onCreateFragment and the bindings built in onSetupBindings. One binding leaves the screen once
 * an update starts or finishes, one stores the current date as the last prompt date, and one
 * stores each offered version. Whether skipping is allowed comes in through create, which puts
 * Arguments in the fragment's arguments bundle for args to read lazily.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context
import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.kotlin.extensions.LazyParcelableArgumentProvider
import com.raltania.tablo.leanback.ui.kotlin.extensions.findParentFragmentWithType
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.leanback.softwareupdating.SoftwareUpdateVM
import com.zhuinden.simplestack.Backstack

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.Date

import javax.inject.Inject

import kotlinx.parcelize.Parcelize

/**
 * Scopes the view model to SoftwareUpdateVM, so viewModel below resolves within that scope.
 */
@ViewModelScope(scopes = [SoftwareUpdateVM::class])
class SoftwareUpdateAvailableFragment : StatefulContentFragment<SoftwareUpdateVM.State>() {

    @Inject
    lateinit var backstack: Backstack

    override val viewModel: SoftwareUpdateVM by TabloViewModelProviderDelegate()

    private val args: Arguments by LazyParcelableArgumentProvider(KEY_ARGUMENTS)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that backstack is already assigned when the base
        // class's onCreate work runs.
        LeanbackInjection.get().inject(this)

        super.onCreate(savedInstanceState)
    }

    /**
     * Each binding's Disposable is collected into one composite, so all three end together.
     */
    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        +bindDismissOnceUpdateStarted()
        +updateLastPromptDate()
        +updateLastPromptVersion()
    }

    /**
     * Both in-progress and complete states pop the backstack. Every other state is ignored here
     * and only changes the child shown by onCreateFragment.
     */
    private fun bindDismissOnceUpdateStarted(): Disposable =
        viewModel.state
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                when (state) {
                    is SoftwareUpdateVM.State.UpdateInProgress,
                    is SoftwareUpdateVM.State.UpdateComplete -> backstack.goBack()
                    else -> { }
                }
            }

    /**
     * The Date is taken when the bindings are set up, not when the prompt is dismissed. Errors are
     * turned into completion, so a failed write is dropped silently.
     */
    private fun updateLastPromptDate(): Disposable =
        viewModel.updateLastPromptDateAction
            .execute(Date()).onErrorComplete().safeSubscribe()

    /**
     * switchMap drops an unfinished write when a newer UpdateAvailable arrives. If version A and
     * then version B are emitted quickly, only B's write is sure to finish.
     */
    private fun updateLastPromptVersion(): Disposable =
        viewModel.state
            .filter { it is SoftwareUpdateVM.State.UpdateAvailable }.cast(SoftwareUpdateVM.State.UpdateAvailable::class.java)
            .switchMap { state ->
                val updateVersion = state.releaseInfo.version
                viewModel.updateLastPromptVersionAction.execute(updateVersion)
            }
            .onErrorComplete()
            .safeSubscribe()

    /**
     * In-progress and complete states show a loading child only briefly, because
     * bindDismissOnceUpdateStarted navigates back on those same states.
     */
    override fun onCreateFragment(context: Context, state: SoftwareUpdateVM.State): Fragment =
        when (state) {
            is SoftwareUpdateVM.State.Loading -> LoadingFragmentLeanback.create()
            is SoftwareUpdateVM.State.UpdateAvailable ->
                SoftwareUpdateAvailableContentFragment.create(args.allowSkipUpdate)
            is SoftwareUpdateVM.State.UpdateInProgress -> LoadingFragmentLeanback.create()
            is SoftwareUpdateVM.State.UpdateComplete -> LoadingFragmentLeanback.create()
            is SoftwareUpdateVM.State.Error -> ErrorFragment.create(
                state.error,
                viewModel::class.java.simpleName,
                context.getString(R.string.common_recovery_title),
                context.getString(R.string.common_cancel)
            ).also { fragment ->
                disposable?.add(fragment.bindRecoverAction0(viewModel.reloadAction))
                // Cancel unlocks the Tablo state through the error fragment's nearest
                // TabloFragmentLeanback ancestor. If there is no such ancestor, the safe call
                // skips the unlock.
                disposable?.add(fragment.bindCancelAction0(VMAction0.createFromCompletable<Void> {
                    // subscribeOn puts the fragment-tree lookup and unlock on the main thread.
                    Completable.fromRunnable {
                        fragment.run {
                            findParentFragmentWithType<TabloFragmentLeanback>()?.unlockTabloState()
                        }
                    }.subscribeOn(AndroidSchedulers.mainThread())
                }))
            }
        }

    @Parcelize
    data class Arguments(
        val allowSkipUpdate: Boolean
    ) : Parcelable

    companion object {

        @JvmStatic
        fun createArgs(allowSkipUpdate: Boolean): Arguments =
            Arguments(allowSkipUpdate)

        /**
         * The same key is written by create and read by the args delegate, so the two must match.
         */
        private const val KEY_ARGUMENTS = "SoftwareUpdateAvailableFragment.KEY_ARGUMENTS"

        @JvmStatic
        fun create(allowSkipUpdate: Boolean): SoftwareUpdateAvailableFragment =
            SoftwareUpdateAvailableFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_ARGUMENTS, createArgs(allowSkipUpdate))
                }
            }

    }

}
