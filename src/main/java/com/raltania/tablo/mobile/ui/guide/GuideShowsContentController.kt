/*
 * Shows guide shows as a poster grid on top of ShowGridController, fed by a GuideShowsVM. The view
 * model is created lazily from a config stored in the controller's args, so the secondary
 * constructor is the way to build one. Once bindings are set up, the view model's state stream
 * drops errors, moves to the main thread and drives the grid: Loading calls the base loading
 * setup, and Ready flattens the show list into one grid item per show. The adapter built here
 * binds each item to a ShowGridItemView by the load state of its show. A tap on an item pushes a
 * details controller.
 */
package com.raltania.tablo.mobile.ui.guide

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.RouterTransaction
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController
import com.raltania.tablo.mobile.ui.showgrid.ShowGridController
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.viewmodel.leanback.guide.GuideShowElementViewData
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsViewData
import com.raltania.tablo.viewmodel.types.Loaded
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class GuideShowsContentController(args: Bundle? = null) : ShowGridController(args) {
    // With the config the view model can be made here when no GuideShowsController scope is found.
    private val viewModel by lazyTabloVM<GuideShowsVM>(this.args.getParcelable<GuideShowsVM.Config>(KEY_GUIDE_SHOWS_VM_CONFIG)!!)

    /**
     * Puts the config in a new Bundle under the companion key, which is the key the lazy view
     * model reads back with a non-null assertion.
     */
    constructor(config: GuideShowsVM.Config) : this(Bundle().apply { putParcelable(KEY_GUIDE_SHOWS_VM_CONFIG, config) })

    companion object {
        // The key string differs from GuideShowsController's same-named key, so the two
        // controllers' args never share an entry.
        private const val KEY_GUIDE_SHOWS_VM_CONFIG =
            "com.raltania.tablo.mobile.ui.guide.GuideShowsContentController.KEY_GUIDE_SHOWS_VM_CONFIG"
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // A tapped show opens its guide details over the show list, in the menu's content router.
        itemClickListener = { itemData ->
            if (itemData is GridItemData.Show) {
                // The cast relies on every Show item wrapping GuideShowElementViewData, as
                // configureReadyState builds them; any other view data would throw
                // ClassCastException.
                val showPath = (itemData.viewData as GuideShowElementViewData).path
                (parentController ?: this).router.pushController(RouterTransaction.with(GuideShowDetailsController(showPath)))
            }
        }
    }

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        super.onSetupBindings(context, disposable)
        // Adding the subscription to the given CompositeDisposable means it is disposed together
        // with the base class's bindings.
        disposable.add(bindState(context))
    }

    private fun bindState(context: Context): Disposable {
        // Error states are dropped before observeOn, so an error leaves the grid as it was;
        // GuideShowsController maps that state to an error message instead.
        return viewModel.state
            .filter { it !is GuideShowsVM.State.Error }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                configureViewForState(it)
            }
    }

    private fun configureViewForState(state: GuideShowsVM.State) {
        // The else branch is reached only by a State subtype other than Loading or Ready, because
        // Error never gets past the filter in bindState.
        return when (state) {
            is GuideShowsVM.State.Loading -> configureLoadingState()
            is GuideShowsVM.State.Ready -> configureReadyState(state.viewData)
            else -> throw IllegalStateException("Unknown or unhandled GuideShowsVM.State: $state")
        }
    }

    private fun configureReadyState(viewData: GuideShowsViewData) {
        // flatten joins the nested lists in order, e.g. groups of 3 and 2 shows give 5 items, and
        // assigning items replaces the whole grid content each time Ready arrives.
        viewData.showList
            .flatten()
            .map { GridItemData.Show(viewData = it) }
            .let { items ->
                this.items = items
            }
    }

    override fun onCreateShowAdapter(): ShowAdapter {
        return object : ShowAdapter() {
            override fun onCreateShowViewHolder(parent: ViewGroup): GridItemViewHolder.Show {
                return GridItemViewHolder.Show(
                    itemView = ShowGridItemView(parent.context)
                )
            }

            override fun onCreatePlaceholderViewHolder(parent: ViewGroup): GridItemViewHolder.Placeholder {
                return GridItemViewHolder.Placeholder(
                    itemView = ShowGridItemView(parent.context)
                )
            }

            override fun onBindShowView(itemView: View, itemData: GridItemData.Show) {
                (itemView as ShowGridItemView).apply {
                    setDisplayInfo(itemData.createDisplayInfo())
                }
            }

            /**
             * Placeholders reuse ShowGridItemView and render as a Ready display with an empty
             * title and no poster.
             */
            override fun onBindPlaceholderView(itemView: View, itemData: GridItemData.Placeholder) {
                (itemView as ShowGridItemView).apply {
                    setDisplayInfo(itemData.createDisplayInfo())
                }
            }

            private fun GridItemData.Show.createDisplayInfo(): ShowGridItemView.DisplayInfo {
                // LOADING and ERROR map to fixed displays. DONE reads value with a non-null
                // assertion, which relies on the value being set once loading is done. An absent
                // thumbnail URL gives a null poster URL.
                return (this.viewData as GuideShowElementViewData).loadedProperty.let { loadedProperty ->
                    when (loadedProperty.state) {
                        Loaded.State.LOADING -> ShowGridItemView.DisplayInfo.Loading
                        Loaded.State.DONE -> {
                            ShowGridItemView.DisplayInfo.Ready(
                                title = loadedProperty.value!!.title,
                                posterImageUrl = loadedProperty.value!!.thumbnailURL.orNull()?.toString()
                            )
                        }
                        Loaded.State.ERROR -> ShowGridItemView.DisplayInfo.Error
                    }
                }
            }

            private fun GridItemData.Placeholder.createDisplayInfo(): ShowGridItemView.DisplayInfo {
                return ShowGridItemView.DisplayInfo.Ready(
                    title = "",
                    posterImageUrl = null
                )
            }
        }
    }
}
