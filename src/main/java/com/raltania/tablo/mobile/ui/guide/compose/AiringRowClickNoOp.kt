/*
 * Default click handler for airing rows; it ignores the clicked airing.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem

internal val airingRowDefaultCellClicked: (ListItem.Airing) -> Unit = {}
