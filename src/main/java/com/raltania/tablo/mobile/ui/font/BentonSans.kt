/*
 * Declares one Compose font family that maps six bundled Benton Sans font resources to weights
 * from Thin to Bold, so text styles pick the file by weight.
 */
package com.raltania.tablo.mobile.ui.font

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.raltania.tablo.mobile.R

val BentonSans = FontFamily(
	Font(R.font.bentonsans_thin, FontWeight.Thin),
	Font(R.font.bentonsans_light, FontWeight.Light),
	Font(R.font.bentonsans_extralight, FontWeight.ExtraLight),
	Font(R.font.bentonsans_regular, FontWeight.Normal),
	Font(R.font.bentonsans_medium, FontWeight.Medium),
	Font(R.font.bentonsans_bold, FontWeight.Bold),
)
