/*
 * Picks the child screen for the storage setup step: onCreateFragment maps each
 * SetupStorageVM.State to a fragment. A loading state gets a loading fragment, each storage
 * condition gets its own fragment, and errors get an error fragment. The view model comes from a
 * provider delegate. The error branch also uses it, and that fragment's recover button reruns the
 * view model's reload action.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage

import android.content.Context
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.setup.steps.storage.formatfailed.StorageFormatFailedFragment
import com.raltania.tablo.leanback.ui.setup.steps.storage.formatting.StorageFormatInProgressFragment
import com.raltania.tablo.leanback.ui.setup.steps.storage.maintenance.StorageMaintenanceFragment
import com.raltania.tablo.leanback.ui.setup.steps.storage.ready.StorageReadyFragment
import com.raltania.tablo.leanback.ui.setup.steps.storage.requiresformat.StorageRequiresFormatFragment
import com.raltania.tablo.leanback.ui.setup.steps.storage.requiresreconnect.StorageRequiresReconnectFragment
import com.raltania.tablo.leanback.ui.setup.steps.storage.unavailable.StorageUnavailableFragment
import com.raltania.tablo.viewmodel.leanback.setup.steps.SetupStorageVM

@ViewModelScope(scopes = [SetupStorageVM::class])
class SetupStorageFragment : StatefulContentFragment<SetupStorageVM.State>() {

    /**
     * Resolved through the provider delegate; the error branch reads it both for its runtime class
     * name and for reloadAction.
     */
    override val viewModel: SetupStorageVM by TabloViewModelProviderDelegate(SetupStorageVM::class)

    /**
     * The when has no else branch, so every State subtype must be matched here, and a new subtype
     * will not compile until it is given a fragment.
     */
    override fun onCreateFragment(context: Context, state: SetupStorageVM.State): Fragment {
        return when (state) {
            // Loading is compared by equality as a single object, while every other state is
            // matched by type, so states that carry data still match.
            SetupStorageVM.State.Loading ->
                LoadingFragmentLeanback.create()

            is SetupStorageVM.State.StorageUnavailable ->
                StorageUnavailableFragment()

            is SetupStorageVM.State.StorageMaintenanceInProgress ->
                StorageMaintenanceFragment()

            is SetupStorageVM.State.StorageRequiresFormat ->
                StorageRequiresFormatFragment()

            is SetupStorageVM.State.StorageFormatInProgress ->
                StorageFormatInProgressFragment()

            is SetupStorageVM.State.StorageReady ->
                StorageReadyFragment()

            is SetupStorageVM.State.StorageRequiresReconnect ->
                StorageRequiresReconnectFragment()

            is SetupStorageVM.State.StorageFormatFailed ->
                StorageFormatFailedFragment()

            is SetupStorageVM.State.Error ->
                ErrorFragment.create(
                    state.error,
                    viewModel::class.java.simpleName,
                    context.getString(R.string.common_recovery_title)
                ).apply {
                    // The recover binding is handed to the error fragment's addDisposable, so it
                    // belongs to that fragment rather than to this one. Pressing recover runs
                    // reloadAction, which lets the view model try loading again.
                    addDisposable(bindRecoverAction0(viewModel.reloadAction))
                }
        }
    }
}
