package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem

internal class SectionHeaderListItem(
    private val controller: GuideShowDetailsController,
    private val listItem: ListItem
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Throws ClassCastException if the item is not a SectionHeader.
        controller.SectionHeaderRow(listItem as ListItem.SectionHeader)
    }
}
