/*
 * Passes the show detail list items, the list scroll state and the show data unchanged to
 * ShowContentSection, as a GuideShowDetailsController extension.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideShowData

@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.ShowSection(
    lazyListItems: List<ListItem>,
    lazyListState: LazyListState,
    showData: GuideShowData
) {
    // The scroll state comes from the caller, so scroll position is held outside this call.
    ShowContentSection(lazyListItems, lazyListState, showData)
}
