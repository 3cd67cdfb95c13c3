/*
 * Renders one airing list entry as an AiringRow, passing the default click and resolve handlers.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.runtime.Composable

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem

@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.ShowAiring(showDetailData: ListItem) {
    // Callers must pass an Airing item, since any other ListItem fails this cast.
    AiringRow(
        showDetailData as ListItem.Airing,
        airingRowDefaultCellClicked,
        airingRowDefaultResolveRequested
    )
}
