/*
 * Renders a text block that shows maxLinesCollapsed lines, cut off with an ellipsis, or
 * maxLinesExpanded lines, depending on the isExpanded flag of a remembered expandable state. That
 * same state is passed to Expandable, which wraps the Text, and animateContentSize animates the
 * height change when the line limit switches.
 */
package com.raltania.tablo.mobile.ui.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Expandable long description composable.
 */
@Composable
fun ExpandableText(
    modifier: Modifier = Modifier,
    text: String = "",
    textStyle: TextStyle = MaterialTheme.typography.body2,
    maxLinesCollapsed: Int = 4,
    maxLinesExpanded: Int = Int.MAX_VALUE
) {
    val expandableState = rememberExpandableState()
    // With the default Int.MAX_VALUE, the expanded case has no practical line limit, so the whole
    // text shows.
    val maxLines = when (expandableState.isExpanded) {
        true -> maxLinesExpanded
        else -> maxLinesCollapsed
    }
    Expandable(modifier = modifier, expandableState = expandableState) {
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = textStyle,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(bottom = 8.dp)
                .animateContentSize()
        )
    }
}
