/*
 * Wraps a Material Button so that it shows the running state of a view-model action. ActionBinding
 * supplies isExecuting, and the button cross-fades between a progress indicator and its own
 * content while that flag is true. Both layers sit stacked in one centered Box, so the button
 * keeps the size of the larger layer instead of resizing when the spinner appears.
 * DefaultActionProgressIndicator is the spinner used when no other indicator is given.
 */
package com.raltania.tablo.mobile.ui.action

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.raltania.tablo.ui.compose.action.ActionBinding
import com.raltania.tablo.viewmodel.action.VMAction

@Composable
fun <Action : VMAction<out R>, R> ActionButton(
    action: Action,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },

    elevation: ButtonElevation? = ButtonDefaults.elevation(),
    shape: Shape = MaterialTheme.shapes.small,
    border: BorderStroke? = null,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    progressIndicator: @Composable (BoxScope.() -> Unit) = { DefaultActionProgressIndicator() },

    content: @Composable (RowScope.() -> Unit)
) {
    // isExecuting, read inside this block, is not a parameter of ActionButton; it comes from the
    // scope ActionBinding opens for this action.
    ActionBinding(action) {
        // The arguments after onClick are positional, so they depend on Button declaring modifier,
        // enabled, interactionSource, elevation, shape, border, colors and contentPadding in
        // exactly this order.
        Button(
            onClick = onClick,
            modifier,
            enabled,
            interactionSource,
            elevation,
            shape,
            border,
            colors,
            contentPadding
        ) {
            // Cross-fade between the progress indicator and the content while the action executes
            Box(
                contentAlignment = Alignment.Center,
            ) {
                // The two alphas always target opposite values. When isExecuting turns true, the
                // progress alpha animates from 0 to 1 while the content alpha animates from 1 to
                // 0.
                val progressAlpha by animateFloatAsState(targetValue = if(isExecuting) 1f else 0f)
                val contentAlpha by animateFloatAsState(targetValue = if(isExecuting) 0f else 1f)
                // Alpha only hides a layer. The hidden layer stays composed and laid out, and it
                // still counts toward the Box's size.
                Box(
                    modifier = Modifier
                        .alpha(progressAlpha),
                    content = progressIndicator,
                    contentAlignment = Alignment.TopStart,
                )
                Row(
                    modifier = Modifier
                        .alpha(contentAlpha),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The content stays composed while the action runs. The Button's enabled state
                    // is not tied to isExecuting.
                    content()
                }
            }
        }
    }
}

@Composable
fun DefaultActionProgressIndicator(
    strokeWidth: Dp = 2.dp,
    size: Dp = 12.dp,
) {
    // By default this draws a 12dp spinner with a 2dp stroke, small enough to sit inside a
    // standard button's content padding.
    CircularProgressIndicator(
        modifier = Modifier.size(size),
        strokeWidth = strokeWidth
    )
}
