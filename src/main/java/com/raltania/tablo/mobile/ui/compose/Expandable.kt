/*
 * Wraps caller content in a column that flips an ExpandableState on each tap, draws a fade over
 * the bottom of the content while collapsed, and adds a right-aligned More.../Less... label. By
 * default the state comes from rememberExpandableState, so it survives recreation. With
 * expandingEnabled false, the click handling, the fade and the label are all left out.
 */
package com.raltania.tablo.mobile.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun rememberExpandableState(expanded: Boolean = false) =
    rememberSaveable(saver = ExpandableState.Saver) {
        ExpandableState(expanded)
    }

@Composable
fun Expandable(
    modifier: Modifier = Modifier,
    expandingEnabled: Boolean = true,
    expandableState: ExpandableState = rememberExpandableState(),
    content: @Composable BoxScope.() -> Unit
) {
    Column(
        modifier = Modifier.composed {
            if (expandingEnabled) clickable {
                expandableState.isExpanded = !expandableState.isExpanded
            } else this
        }.then(modifier),
    ) {
        Box {
            content()
            // This box is declared after content in the same Box, so the 32dp gradient draws on
            // top of the content's bottom edge.
            if (expandingEnabled && !expandableState.isExpanded) {
                // Fades the bottom of the collapsed content into the background.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(Color.Transparent, MaterialTheme.colors.background)
                            )
                        )
                )
            }
        }
        if (expandingEnabled) {
            // The label names the action a tap would take, not the current state.
            val text = if (expandableState.isExpanded) "Less..." else "More..."
            Text(
                modifier = Modifier.align(Alignment.End),
                text = text,
                style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.primary)
            )
        }
    }
}
