package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The modifier a season header applies through composed: the caller's modifier, so it lands after
 * the header's own padding, offset and alpha.
 */
@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.SeasonHeaderFactory(
    modifier: Modifier
): Modifier = modifier
