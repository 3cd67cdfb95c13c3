package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideShowData

/**
 * Adapts the controller's content section to a lazy list item and passes the list items, scroll
 * state and show data through unchanged.
 */
internal class ShowContentSectionStickyHeader(
    private val controller: GuideShowDetailsController,
    private val listItems: List<ListItem>,
    private val listState: LazyListState,
    private val showData: GuideShowData
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        controller.ShowContentSection(listItems, listState, showData)
    }
}
