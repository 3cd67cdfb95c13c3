package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * Applies the given modifier through composed and passes it as the receiver of headerContent. This
 * lets the content chain more modifiers onto it.
 */
@Suppress("FunctionName")
@Composable
private inline fun GuideShowDetailsController.SeasonHeader(
    modifier: Modifier,
    crossinline headerContent: @Composable Modifier.() -> Unit
) {
    Modifier
        .composed { modifier }
        .headerContent()
}
