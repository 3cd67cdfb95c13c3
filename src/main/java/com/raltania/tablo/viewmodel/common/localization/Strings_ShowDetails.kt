package com.raltania.tablo.viewmodel.common.localization

/**
 * Labels for the show details screen.
 */
internal val CastLabel: String = "Cast"
internal val RunningTimeLabel: String = "Running Time"
internal val FirstAirDateLabel: String = "First Aired"
