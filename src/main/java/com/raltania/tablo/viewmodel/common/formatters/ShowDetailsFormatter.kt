/*
 * Builds count labels by capitalizing the first letter and adding "s" for any count other than
 * one.
 */
package com.raltania.tablo.viewmodel.common.formatters

import com.raltania.tablo.viewmodel.common.localization.seasonLabel

object ShowDetailsFormatter {

  fun formatAiringCount(
    airingTypeName: String,
    airingCount: Int
  ): String {
    val airingType = airingTypeName.replaceFirstChar { it.uppercase() }
    // Example: "episode" with count 1 gives "1 Episode"; with 0 or 3 it gives "0 Episodes" or "3
    // Episodes".
    return "$airingCount ${if (airingCount == 1) airingType else "${airingType}s"}"
  }

  fun formatSeasonCount(
    seasonCount: Int
  ): String {
    val seasonLabel = seasonLabel.replaceFirstChar { it.uppercase() }
    return "$seasonCount ${if (seasonCount == 1) seasonLabel else "${seasonLabel}s"}"
  }

}
