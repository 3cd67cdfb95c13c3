/*
 * Supplies two fixed instants as lazily parsed Date values, each parsed on first access and then
 * reused, with JvmStatic exposing them as static getters to Java callers.
 */
package com.raltania.tablo.viewmodel.leanback.settings2

import com.raltania.tablo.model.client.dates.RestDateTime
import java.util.Date

/**
 * This facilitates the shutdown of Commercial Skip functionality.
 */
object CommercialSkipShutdown {

    @JvmStatic
    val transitionDate: Date by lazy { RestDateTime.getFormatWithoutSeconds().parse("2022-07-19T08:00Z")!! }

    @JvmStatic
    val endDate: Date by lazy { RestDateTime.getFormatWithoutSeconds().parse("2022-08-24T08:00Z")!! }
}
