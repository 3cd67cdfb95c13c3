package com.raltania.tablo.viewmodel.leanback.guide.conflicts

import com.raltania.tablo.model.dates.DateRange

// Merges each range with the next one in list order when they overlap or touch.
private fun mergeDateRanges(ranges: List<DateRange>): List<DateRange> {
    // Working on a copy keeps the caller's list unchanged. Only neighbours in list order are
    // compared.
    val merged = mutableListOf<DateRange>()
    merged.addAll(ranges)
    var index = 0
    while (index < merged.size) {
        val range = merged[index]
        val nextIndex = index + 1
        val next = merged.getOrNull(nextIndex)
        if (next != null) {
            val overlaps = range.overlapsWith(next)
            // A range ending exactly where the next starts is merged too.
            val touches = range.endDate.time == next.startDate.time
            if (overlaps || touches) {
                merged[index] = DateRange(
                    range.startDate,
                    if (range.endDate > next.endDate) range.endDate else next.endDate
                )
                merged.removeAt(nextIndex)
                // The index stays put so the widened range is checked against the new neighbour.
                // Example: 1–3, 2–5, 5–7 becomes 1–7.
                continue
            }
        }
        index = nextIndex
    }
    return merged
}
