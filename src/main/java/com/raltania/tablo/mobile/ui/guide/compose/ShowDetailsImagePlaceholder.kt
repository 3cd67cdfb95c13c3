/*
 * Reserves vertical space of the given show image height by drawing an empty Box.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Suppress("FunctionName")
@Composable
internal fun ShowImageSpacer(showImageViewHeight: Dp) {
    // Only height is set, so with no content the Box adds no width.
    Box(modifier = Modifier.height(showImageViewHeight))
}
