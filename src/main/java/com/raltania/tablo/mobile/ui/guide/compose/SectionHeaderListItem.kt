/*
 * Renders a section header list entry through SectionHeaderRow.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.runtime.Composable

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem

@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.SectionHeader(sectionTitle: ListItem) {
    // Any ListItem other than SectionHeader fails this cast at runtime.
    SectionHeaderRow(sectionTitle as ListItem.SectionHeader)
}
