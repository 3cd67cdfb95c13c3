package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem

internal class AiringItemContent(
    private val controller: GuideShowDetailsController,
    private val listItem: ListItem
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The cast throws if the item is not an Airing; clicks and path callbacks are ignored
        // here.
        controller.AiringRow(
            listItem as ListItem.Airing,
            AiringRowClickNoOp,
            AiringPathNoOp
        )
    }
}
