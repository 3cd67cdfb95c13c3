/*
 * Fixed English labels for cast, running time and first air date.
 */
package com.raltania.tablo.viewmodel.common.localization

internal fun castLabel(): String = "Cast"
internal fun runningTimeLabel(): String = "Running Time"
internal fun firstAirDateLabel(): String = "First Aired"
