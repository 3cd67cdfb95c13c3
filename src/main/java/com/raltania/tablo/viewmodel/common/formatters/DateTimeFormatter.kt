/*
 * Formats a Date as short month plus day, or day alone, using the default locale and time zone.
 */
package com.raltania.tablo.viewmodel.common.formatters

import java.text.SimpleDateFormat
import java.util.Date

object DateTimeFormatter {

  fun formattedDayOfMonth(
    date: Date,
    includeMonth: Boolean = true
  ): String = if (includeMonth)
    SimpleDateFormat("MMM d").format(date)
  else
    SimpleDateFormat("d").format(date)

}
