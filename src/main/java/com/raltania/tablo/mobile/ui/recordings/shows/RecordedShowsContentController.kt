/*
 * Shows recorded shows as a grid, driven by the state stream of RecordedShowsVM. Error states are
 * filtered out because the parent controller shows them, and Loading and Ready states are applied
 * on the main thread. A Ready state replaces the grid items with the flattened show list. The
 * private adapter builds each cell's DisplayInfo from that show's load state. Tapping a fully
 * loaded show with an up-next path opens the player on that path.
 */
package com.raltania.tablo.mobile.ui.recordings.shows

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.ui.player.PlayerActivity
import com.raltania.tablo.mobile.ui.showgrid.ShowGridController
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView.DisplayInfo
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.viewmodel.recordings.RecordedShowElementViewData
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsViewData
import com.raltania.tablo.viewmodel.types.Loaded

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class RecordedShowsContentController constructor(
  args: Bundle? = null
) : ShowGridController(args) {

  private val viewModel: RecordedShowsVM by lazyTabloVM()

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)

    // Tapping a placeholder, or a show whose properties are still loading or failed, does nothing,
    // and so does tapping a show with no up-next path. The lambda captures the view, so
    // onDestroyView clears it.
    itemClickListener = { itemData ->
      if (itemData is GridItemData.Show) {
        val viewData: RecordedShowElementViewData =
          itemData.viewData as RecordedShowElementViewData
        val loadedProperty = viewData.loadedProperty

        if (loadedProperty.isDone) {
          val props = loadedProperty.value
          if (props.upNextPath.isPresent) {
            PlayerActivity.launch(view.context, props.upNextPath.get())
          }
        }
      }
    }
  }

  override fun onDestroyView(view: View) {
    super.onDestroyView(view)
    // Dropping the listener here releases the captured view along with the destroyed view.
    itemClickListener = null
  }

  override fun onSetupBindings(
    context: Context,
    disposable: CompositeDisposable
  ) {
    // The subscription goes into the disposable the parent supplies, so it is disposed together
    // with the parent's other bindings.
    disposable.add(bindViewState(context))
  }

  override fun onCreateShowAdapter(): ShowAdapter {
    return RecordedShowsAdapter()
  }

  private fun bindViewState(context: Context): Disposable {
    return viewModel
      .state
      // Error states are shown by the parent controller.
      .filter { it !is RecordedShowsVM.State.Error }
      .observeOn(AndroidSchedulers.mainThread())
      .safeSubscribe { configureViewForState(it) }
  }

  /**
   * Error never reaches this method because bindViewState filters it out, so the else branch
   * throws only for a state type not handled here.
   */
  private fun configureViewForState(state: RecordedShowsVM.State) {
    when (state) {
      is RecordedShowsVM.State.Loading -> configureLoadingState()
      is RecordedShowsVM.State.Ready -> configureReadyState(state.viewData)
      else -> {
        throw IllegalStateException("Unknown or unhandled RecordedShowsVM.State: $state")
      }
    }
  }

  private fun configureReadyState(viewData: RecordedShowsViewData) {
    // showList is a list of lists, and flatten joins them in order. For example, [[a, b], [c]]
    // becomes three Show items a, b, c.
    items = viewData.showList.flatten().map { GridItemData.Show(it) }
  }

  private class RecordedShowsAdapter : ShowAdapter() {
    override fun onCreateShowViewHolder(parent: ViewGroup): GridItemViewHolder.Show {
      return GridItemViewHolder.Show(
        itemView = ShowGridItemView(parent.context)
      )
    }

    override fun onCreatePlaceholderViewHolder(parent: ViewGroup):
      GridItemViewHolder.Placeholder {
      return GridItemViewHolder.Placeholder(
        itemView = ShowGridItemView(parent.context)
      )
    }

    override fun onBindShowView(
      itemView: View,
      itemData: GridItemData.Show
    ) {
      (itemView as ShowGridItemView).setDisplayInfo(createDisplayInfoFor(itemData))
    }

    override fun onBindPlaceholderView(
      itemView: View,
      itemData: GridItemData.Placeholder
    ) {
      (itemView as ShowGridItemView).setDisplayInfo(createDisplayInfoFor(itemData))
    }

    /**
     * A Placeholder becomes a Ready cell with an empty title and no poster. A Show cell is Ready,
     * Loading or Error, matching the load state of its properties.
     */
    private fun createDisplayInfoFor(item: GridItemData): DisplayInfo {
      return when (item) {
        GridItemData.Placeholder -> DisplayInfo.Ready("", null)
        is GridItemData.Show -> {
          val viewData: RecordedShowElementViewData =
            item.viewData as RecordedShowElementViewData
          val loadedProperty = viewData.loadedProperty
          when (loadedProperty.state) {
            Loaded.State.DONE ->
              DisplayInfo.Ready(
                title = loadedProperty.value.title,
                posterImageUrl = loadedProperty
                  .value.thumbnailURL.orNull()
                  ?.toString()
              )
            Loaded.State.LOADING -> DisplayInfo.Loading
            Loaded.State.ERROR -> DisplayInfo.Error
          }
        }
      }
    }
  }
}
