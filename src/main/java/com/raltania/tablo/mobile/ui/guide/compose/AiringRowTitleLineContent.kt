/*
 * Composes an airing's title line inside a caller's ConstraintLayout: a one-line title that
 * ellipsizes, followed by at most one qualifier badge. The whole row is constrained with
 * AiringRowTitleLineConstrainScope and then placed in a SpreadInside horizontal chain.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers

/**
 * The title row of an airing inside the title line's ConstraintLayout: the title, then the Live or
 * New badge.
 */
@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.AiringRowTitleLineContent(
    scope: ConstraintLayoutScope,
    title: String,
    qualifiers: Qualifiers
) {
    // Only one reference is made, because the whole row is a single constrained child of the
    // caller's layout.
    val (titleText) = scope.createRefs()
    Row(
        modifier = with(scope) { Modifier.constrainAs(titleText, AiringRowTitleLineConstrainScope) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {

        // Weight with fill set to false lets a long title shrink and ellipsize so the badge,
        // measured first as an unweighted child, keeps its size, while a short title takes only
        // its own width.
        Text(
            text = title,
            modifier = Modifier.weight(1f, false),
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.body2)

        // The padded box is always present, so even an airing with neither qualifier keeps 8dp of
        // space after the title.
        Box(modifier = Modifier.padding(start = 4.dp, end = 4.dp), contentAlignment = Alignment.TopStart) {
            // Live takes precedence: an airing that has both qualifiers shows only the Live
            // badge.
            if (qualifiers.contains(Qualifiers.LIVE)) {
                AiringQualifierLive()
            } else if (qualifiers.contains(Qualifiers.NEW)) {
                AiringQualifierNew()
            }
        }
    }
    scope.createHorizontalChain(
        titleText,
        chainStyle = ChainStyle.SpreadInside
    )
}
