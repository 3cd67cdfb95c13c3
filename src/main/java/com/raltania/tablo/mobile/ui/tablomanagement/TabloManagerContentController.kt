/*
 * Shows the Tablo devices found on the network in a pull-to-refresh list and lets the user select,
 * inspect, forget or rescan them. onCreateView builds the TabloManagerView, onViewCreated connects
 * the adapter's callbacks to view-model actions, and onDestroyView disconnects them again.
 * onSetupBindings subscribes to the view model: the rescan action's running state drives the
 * refresh spinner, each new device list rebuilds the adapter items, and a lone device is selected
 * automatically. The bindings and listeners all read the view field, so onCreateView has to run
 * before them.
 */
package com.raltania.tablo.mobile.ui.tablomanagement

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.main.MainViewModel
import com.raltania.tablo.viewmodel.rxextensions.optionalDoneValues
import com.raltania.tablo.viewmodel.tablomanagement.ReachableTabloViewData
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import timber.log.Timber

class TabloManagerContentController : MobileController() {

    @Inject
    lateinit var mainVM: MainViewModel

    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    private lateinit var view: TabloManagerView

    /**
     * Built once and kept for the controller's lifetime, so it outlives each view; onViewCreated
     * attaches it and sets its callbacks, and onDestroyView detaches it and clears them.
     */
    private val adapter: TabloManagerListAdapter by lazy { TabloManagerListAdapter() }

    init {
        // Injection runs at construction, so both view models are set before any lifecycle method
        // reads them.
        MobileInjection.get().inject(this)
        Timber.d("TabloManagerController() init")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        Timber.d("onCreateView() enter (inflater=$inflater, container=$container)")
        val context = inflater.context
        view = TabloManagerView(context)

        return view
    }

    override fun onViewCreated(v: View) {
        super.onViewCreated(view)

        view.recycler.apply {
            layoutManager = LinearLayoutManager(
                view.context,
                RecyclerView.VERTICAL,
                false
            )
        }

        adapter.onRescanClickListener = {
            tabloManagerVM.triggerRescan()
        }

        adapter.onLaunchWiFiSetupClickListener = {
            Toast.makeText(view.context, "Launch WiFi Setup!", Toast.LENGTH_SHORT).show()
        }

        adapter.onItemClickListener = { item: TabloManagerListAdapter.Item.DiscoveredTablo ->
            val tappedTablo = item.viewData

            selectActiveTablo(tappedTablo)
        }

        adapter.onMoreInfoClickListener = { item: TabloManagerListAdapter.Item.DiscoveredTablo ->
            showDeviceInfoDialog(view.context, item.viewData)
        }

        adapter.onEditWifiClickListener = { item: TabloManagerListAdapter.Item.DiscoveredTablo ->
            Toast.makeText(view.context, "Initiate WiFi Setup for ${item.viewData.name}", Toast.LENGTH_SHORT).show()
        }

        // Removes the stored pairing by server ID and marks the row unpaired right away, so the
        // row changes without waiting for the rescan's new list.
        adapter.onForgetClickListener = { item: TabloManagerListAdapter.Item.DiscoveredTablo ->
            tabloManagerVM.pairingManager.deletePairingInfoForTablo(item.viewData.tabloInfo.serverID)
            adapter.markTabloItemUnpaired(item)
            tabloManagerVM.triggerRescan()
        }

        view.recycler.adapter = adapter

        // Only starts the rescan; the spinner itself follows rescanAction.isExecuting in
        // bindScanningState.
        view.swipeRefreshLayout.setOnRefreshListener {
            tabloManagerVM.triggerRescan()
        }
    }

    override fun onDestroyView(v: View) {
        super.onDestroyView(view)
        Timber.d("onDestroyView()")
        // Detaching the adapter and dropping its callbacks leaves the long-lived adapter with no
        // link to the destroyed view hierarchy.
        view.swipeRefreshLayout.setOnRefreshListener(null)
        view.recycler.adapter = null

        adapter.onRescanClickListener = null
        adapter.onLaunchWiFiSetupClickListener = null
        adapter.onItemClickListener = null
        adapter.onMoreInfoClickListener = null
        adapter.onEditWifiClickListener = null
        adapter.onForgetClickListener = null
    }

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        // The three subscriptions are grouped into one composite inside the given disposable, so
        // disposing that disposable ends all of them together.
        disposable.add(compositeDisposable {

            +bindScanningState()

            +bindDeviceList()

            // Select the only tablo automatically
            // (unless the last disconnect was manual)
            +bindAutoSelectSingleDevice()
        })
    }

    /**
     * The spinner tracks every run of the rescan action, including runs started by the header
     * button or by forgetting a device, not just pull-to-refresh.
     */
    private fun bindScanningState() = tabloManagerVM.rescanAction.isExecuting()
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe { isExecuting ->
            view.swipeRefreshLayout.isRefreshing = isExecuting
        }

    /**
     * Runs on every emitted list, and empty Optionals are dropped. A list with exactly one device
     * selects it unless the last disconnect was manual. With zero devices or two or more, nothing
     * happens. Each new one-device list selects again.
     */
    private fun bindAutoSelectSingleDevice() = tabloManagerVM.discoveredTablos
        .compose(optionalDoneValues())
        .filter { it.isPresent }
        .map { it.get() }
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe { newDevices ->
            if (newDevices.size == 1 && !tabloManagerVM.wasLastDisconnectManual()) {
                selectActiveTablo(newDevices[0])
            }
        }

    /**
     * Rebuilds the whole list on each emission. The order is: header, local paired, remote paired,
     * unpaired, actions, footer. For example, A (paired, local), B (unpaired) and C (paired,
     * remote) become Header, A, C, B, Actions, Footer. An empty device list still yields the
     * header, actions and footer.
     */
    private fun bindDeviceList() = tabloManagerVM.discoveredTablos
        .compose(optionalDoneValues())
        .filter { it.isPresent }
        .map { it.get() }
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe { newDevices ->

            val adapterItems = mutableListOf<TabloManagerListAdapter.Item>()

            // Top Header
            adapterItems.add(TabloManagerListAdapter.Item.Header(view.context.getString(R.string.tablo_management_list_header)))

            // Local Paired Tablos
            adapterItems.addAll(newDevices
                .filter { it.isPaired && it.tabloInfo.isLocal }
                .map {
                    TabloManagerListAdapter.Item.DiscoveredTablo(
                        viewData = it
                    )
                }
            )

            // Remote Paired Tablos
            adapterItems.addAll(newDevices
                .filter { it.isPaired && !it.tabloInfo.isLocal }
                .map {
                    TabloManagerListAdapter.Item.DiscoveredTablo(
                        viewData = it
                    )
                }
            )

            // Unpaired Tablos
            adapterItems.addAll(newDevices
                .filter { !it.isPaired }
                .map {
                    TabloManagerListAdapter.Item.DiscoveredTablo(
                        viewData = it
                    )
                }
            )

            // Actions
            adapterItems.add(TabloManagerListAdapter.Item.Actions)

            // Bottom Footer
            adapterItems.add(TabloManagerListAdapter.Item.Footer(view.context.getString(R.string.tablo_management_list_footer)))

            // Replaces the adapter's contents wholesale rather than merging with the previous
            // list.
            adapter.items = adapterItems
        }

    private fun showDeviceInfoDialog(context: Context, deviceViewData: ReachableTabloViewData) {

        val dialogView = TabloInfoDialogView(context)
        dialogView.addRow("Name", deviceViewData.name)
        // Every "SID_" in the ID is removed, so "SID_X" is shown as "X".
        dialogView.addRow("Server ID", deviceViewData.tabloInfo.serverID.replace("SID_", ""))
        dialogView.addRow("Host Address", deviceViewData.tabloInfo.addressableInfo.baseUrl.host)
        // Shows the version followed by the build in parentheses.
        dialogView.addRow("Firmware", "${deviceViewData.tabloInfo.serverInfo.version} (${deviceViewData.tabloInfo.serverInfo.build})")
        dialogView.addRow("Pairing Status", if (deviceViewData.isPaired) "Paired" else "Not Paired")

        MaterialAlertDialogBuilder(context)
            .setTitle("Tablo Information")
            .setView(dialogView)
            .setNeutralButton("Dismiss") { dialog, _ ->
                dialog.dismiss()
            }
            .show()

    }

    /**
     * Used both by a tap on a row and by auto-select. The action's subscription is tracked through
     * addDisposable, and its result is not used here.
     */
    private fun selectActiveTablo(tablo: ReachableTabloViewData) {
        addDisposable {
            tabloManagerVM.selectTabloAction.execute(tablo)
                .safeSubscribe()
        }
    }
}
