/*
 * Turns a guide airing of one of four kinds, plus its channel, into a flat record ready for
 * display. The general createFrom checks the airing's runtime type and passes it to the matching
 * typed overload. Each overload copies the path, formats the day of month, derives the schedule
 * state and qualifiers, and builds the title and subtitle through the two shared private helpers.
 * Broadcasting status is stored as a function of the current time, not as a fixed flag.
 */
package com.raltania.tablo.viewmodel.mobile.guide.showdetails

import com.raltania.tablo.model.objects.guide.AiringScheduleState
import com.raltania.tablo.model.objects.guide.BroadcastState
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideEpisode
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring
import com.raltania.tablo.model.objects.guide.GuideMovieAiring
import com.raltania.tablo.model.objects.guide.GuideSportEvent
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.types.GuideAiringType
import com.raltania.tablo.viewmodel.common.formatters.AiringDetailsFormatter
import com.raltania.tablo.viewmodel.common.formatters.DateTimeFormatter
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers

import java.util.Date

/**
 * Every field except isBroadcastingPredicate is computed once, at creation. The predicate is
 * evaluated again against whatever Date the caller passes, so it stays correct as time moves on.
 * Because data class equality compares the lambda as an object, two records built separately from
 * the same airing are not equal.
 */
data class GuideAiringData(
    val airingPath: ObjectPath,
    val airingTitle: String,
    val airingSubtitle: String?,
    val airDateMonthAndDay: String,
    val scheduleState: AiringScheduleState,
    val isBroadcastingPredicate: (Date) -> Boolean,
    val qualifiers: Qualifiers
) {
    companion object {
        /**
         * Each branch smart-casts airing, so the call resolves to a typed overload below instead
         * of recursing into this one. Any other implementation of GuideAiringType throws
         * IllegalArgumentException.
         */
        fun createFrom(airing: GuideAiringType, channel: GuideChannel): GuideAiringData {
            return when (airing) {
                is GuideEpisode ->
                    createFrom(airing, channel)
                is GuideSportEvent ->
                    createFrom(airing, channel)
                is GuideMovieAiring ->
                    createFrom(airing, channel)
                is GuideManualProgramAiring ->
                    createFrom(airing, channel)
                else -> throw IllegalArgumentException("Given ObjectPath is not a Guide Airing")
            }
        }

        /**
         * The four typed overloads differ only in their parameter type, so a change to how one
         * field is derived must be repeated in all of them. In each overload the channel feeds
         * only the title and subtitle summary.
         */
        fun createFrom(episode: GuideEpisode, channel: GuideChannel): GuideAiringData {
            return GuideAiringData(
                episode.path,
                titleForAiring(episode, channel),
                subtitleForAiring(episode, channel),
                DateTimeFormatter.formattedDayOfMonth(episode.airingInfo.airDate, true),
                AiringScheduleState.fromAiringSchedule(episode.scheduleInfo),
                { now ->
                    BroadcastState.create(
                        episode.airingInfo,
                        now
                    ).isBroadcasting()
                },
                Qualifiers.fromAiringQualifiers(episode.qualifiers)
            )
        }

        /**
         * A sport event never gets a number prefix, because titleForAiring checks only for
         * GuideEpisode.
         */
        fun createFrom(event: GuideSportEvent, channel: GuideChannel): GuideAiringData {
            return GuideAiringData(
                event.path,
                titleForAiring(event, channel),
                subtitleForAiring(event, channel),
                DateTimeFormatter.formattedDayOfMonth(event.airingInfo.airDate, true),
                AiringScheduleState.fromAiringSchedule(event.scheduleInfo),
                { now ->
                    BroadcastState.create(
                        event.airingInfo,
                        now
                    ).isBroadcasting()
                },
                Qualifiers.fromAiringQualifiers(event.qualifiers)
            )
        }

        fun createFrom(airing: GuideMovieAiring, channel: GuideChannel): GuideAiringData {
            return GuideAiringData(
                airing.path,
                titleForAiring(airing, channel),
                subtitleForAiring(airing, channel),
                DateTimeFormatter.formattedDayOfMonth(airing.airingInfo.airDate, true),
                AiringScheduleState.fromAiringSchedule(airing.scheduleInfo),
                { now ->
                    BroadcastState.create(
                        airing.airingInfo,
                        now
                    ).isBroadcasting()
                },
                Qualifiers.fromAiringQualifiers(airing.qualifiers)
            )
        }

        fun createFrom(
            program: GuideManualProgramAiring,
            channel: GuideChannel
        ): GuideAiringData {
            return GuideAiringData(
                program.path,
                titleForAiring(program, channel),
                subtitleForAiring(program, channel),
                DateTimeFormatter.formattedDayOfMonth(program.airingInfo.airDate, true),
                AiringScheduleState.fromAiringSchedule(program.scheduleInfo),
                { now ->
                    BroadcastState.create(
                        program.airingInfo,
                        now
                    ).isBroadcasting()
                },
                Qualifiers.fromAiringQualifiers(program.qualifiers)
            )
        }

        // Untitled airings fall back to their schedule summary; episodes get their number prefixed.
        private fun titleForAiring(guideAiring: GuideAiringType, channel: GuideChannel): String {
            val airingTitle = guideAiring.title

            return if (airingTitle.isPresent) {
                val title = airingTitle.get()

                // The smart cast to GuideEpisode is what makes number readable here.
                if (guideAiring is GuideEpisode) {
                    val episodeNumber = guideAiring.number
                    // For example, number 3 with title "Pilot" gives "3. Pilot". With no number,
                    // the bare title is used.
                    if (episodeNumber.isPresent) "${episodeNumber.get()}. $title" else title
                } else {
                    title
                }
            } else {
                // This is the only case where the title does not come from the airing's own title.
                AiringDetailsFormatter.scheduleSummaryWithoutWeekdayForAiring(
                    guideAiring,
                    channel
                )
            }
        }

        private fun subtitleForAiring(guideAiring: GuideAiringType, channel: GuideChannel): String? {
            // This mirrors the check in titleForAiring, so the schedule summary appears in exactly
            // one of title and subtitle. A titled airing shows the summary here. An untitled
            // airing gets null, because the summary already serves as its title.
            return if (guideAiring.title.isPresent) AiringDetailsFormatter.scheduleSummaryWithoutWeekdayForAiring(
                guideAiring,
                channel
            ) else null
        }
    }
}
