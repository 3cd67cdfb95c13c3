/*
 * Composes the show's one-line summary from showSummaryLine, indented by the controller's
 * startPadding and endPadding with 8dp above it.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideShowData

/**
 * Shows the summary line as a single line with an ellipsis, using the controller's start and end
 * padding.
 */
@OptIn(ExperimentalAnimationApi::class)
@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.ShowSectionInformativeContentBody(
    showData: GuideShowData,
    animatedVisibility: AnimatedVisibilityScope
) {
    val showSummaryLine: String = showData.showSummaryLine
    // isNotBlank treats text of only whitespace as missing too, not just an empty summary.
    val hasShowSummary = showSummaryLine.isNotBlank()
    // A blank summary shows no text and no padding.
    if (hasShowSummary) {
        Text(
            text = showSummaryLine,
            modifier = Modifier.padding(
                start = startPadding,
                top = 8.dp,
                end = endPadding
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.body1
        )
    }
}
