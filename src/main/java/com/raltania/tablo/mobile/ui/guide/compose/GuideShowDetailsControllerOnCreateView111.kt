/*
 * Makes a GuideShowDetailsController callable as a composable that simply runs renderView.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.runtime.Composable

@Composable
private operator fun GuideShowDetailsController.invoke() {
    renderView()
}
