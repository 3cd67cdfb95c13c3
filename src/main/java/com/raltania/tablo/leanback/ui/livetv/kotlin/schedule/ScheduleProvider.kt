/*
 * Declares a schedule source: callers ask for a reload from a start date and report the visible
 * region, and results return through the two listener properties.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import com.raltania.tablo.leanback.ui.livetv.schedule.ScheduleRegion
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import java.util.Date

private val DEBUG_LOGGING_ENABLED = false

interface ScheduleProvider {
    fun reloadFromDate(start: Date)
    fun notifyVisibleRegionChanged(region: ScheduleRegion)

    var scheduleDataListener: ((scheduleData: ScheduleGridView.ScheduleData) -> Unit)?
    var tunedChannelsListener: ((tunedChannels: Set<ChannelID>) -> Unit)?
}
