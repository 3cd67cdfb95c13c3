/*
 * Adds Date helpers: snapping to interval multiples via DateUtil, and shifting a date forward by a
 * millisecond count.
 */
package com.raltania.tablo.model.kotlin.extensions.time

import com.raltania.tablo.model.dates.DateUtil
import java.util.Date

fun Date.snapToIntervalMultipleFromStartOfDay(
        intervalMs: Long,
        roundDown: Boolean = true
): Date =
        DateUtil.snapToIntervalMultipleFromStartOfDay(this, intervalMs, roundDown)

operator fun Date.plus(timeMs: Long) = Date(this.time + timeMs)
