/*
 * Shows a grid of guide shows and a quick-jump bar, both filled from the Ready states of
 * GuideShowsVM. The bindings are subscribed in onStart and disposed in onStop, and load and unload
 * are called in the same two steps. Each update flattens the show list into the grid. The config
 * bundled by create sets the breadcrumb and the empty-list text, and for the scheduled filter it
 * adds a button that opens the manual program editor.
 */
package com.raltania.tablo.leanback.ui.guide.shows

import android.os.Bundle
import android.view.View
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.keys.ManualProgramEditorKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.guide.GuideShowDetailsKey
import com.raltania.tablo.leanback.ui.showgrid.ShowGridFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.guide.GuideShowElementViewData
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsViewData
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class GuideShowsContentFragmentLeanback : ShowGridFragment<GuideShowElementViewData>() {

    private val viewModel: GuideShowsVM by TabloViewModelProviderDelegate(GuideShowsVM::class)

    /**
     * The config is read from the arguments on each access, so create or createArguments must have
     * set them before any lifecycle method below runs.
     */
    private val config: GuideShowsVM.Config
        get() = getParcelableArgument(ARGS_KEY_VM_CONFIG)

    @Inject
    lateinit var backstack: Backstack

    private val adapter = GuideShowGridViewAdapter()

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection fills backstack before super.onCreate; reading that lateinit field before this
        // point would throw.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A tapped cell navigates to the details screen for that show's path.
        adapter.setOnShowCellViewClickedListener { _, viewData ->
            backstack.goTo(GuideShowDetailsKey(viewData.path))
        }
        setShowGridAdapter(adapter)

        // Only the scheduled filter shows the add button; for any other filter, actionButton is
        // left as the base class set it.
        if (config.scheduleStateFilter == GuideShowsVM.ScheduleStateFilter.SCHEDULED) {
            with(actionButton) {
                visibility = View.VISIBLE
                text = "+ Add New"

                setOnClickListener {
                    backstack.goTo(ManualProgramEditorKey.create())
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The bindings are set up before load, mirroring onStop, which disposes them before
        // unload; onStop clears the field, so each start holds exactly one subscription.
        disposable = setupBindings()
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()
        // The subscription is disposed and nulled so that no update reaches a stopped fragment and
        // the next onStart begins fresh.
        disposable?.dispose()
        disposable = null
        viewModel.unload()
    }

    /**
     * The bindings are collected in one composite so a single dispose in onStop ends all of them.
     */
    private fun setupBindings(): Disposable = compositeDisposable {
        +bindViewData()
    }

    override fun onCreateTitleBreadcrumb(): List<LocalizedString> = config.breadcrumb.crumbs

    override fun onCreateEmptyListMessage(): Localizable {
        return when (config.scheduleStateFilter) {
            GuideShowsVM.ScheduleStateFilter.SCHEDULED -> LocalizedString(R.string.scheduled_shows_fragment_empty_list_message)
            else -> LocalizedString(R.string.guide_shows_fragment_empty_list_message)
        }
    }

    /**
     * Only Ready states pass the filter, so the cast that follows cannot fail; loading and error
     * states never reach the grid.
     */
    private fun bindViewData(): Disposable {
        val sharedObservable: Observable<GuideShowsViewData> = viewModel.state
            .filter { it is GuideShowsVM.State.Ready }
            .cast(GuideShowsVM.State.Ready::class.java)
            .map { it.viewData }

        // Deliver the first update right away, then throttle the following ones.
        return Observable.concatArray(
            sharedObservable.take(1),
            sharedObservable.throttleLast(1, TimeUnit.SECONDS)
        )
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { viewData ->
                val showList = viewData.showList.flatten()
                // The sections of showList are flattened into one list, and each delivered update
                // replaces the grid and the jump bar together on the main thread.
                val quickJumpBarViewData = viewData.quickJumpBarList

                // Example: if updates arrive 0.2 s, 0.5 s and 0.9 s into a throttle window, only
                // the 0.9 s data is applied, at the 1 s mark.
                setShowGridViewData(showList)
                setQuickJumpBarViewData(quickJumpBarViewData)
            }
    }

    companion object {
        /**
         * This key is shared by createArguments and the config getter, and the config is stored as
         * a Parcelable.
         */
        private const val ARGS_KEY_VM_CONFIG = "GuideShowsContentFragmentLeanback.ARGS_KEY_VM_CONFIG"

        @JvmStatic
        fun create(config: GuideShowsVM.Config) = GuideShowsContentFragmentLeanback().apply {
            arguments = createArguments(config)
        }

        @JvmStatic
        fun createArguments(config: GuideShowsVM.Config): Bundle {
            return Bundle().apply {
                putParcelable(ARGS_KEY_VM_CONFIG, config)
            }
        }
    }
}
