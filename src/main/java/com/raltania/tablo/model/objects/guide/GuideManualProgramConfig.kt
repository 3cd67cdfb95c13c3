/*
 * Converts a manual recording setup, either a single dated airing or a weekly repeating one, to
 * and from Gson JSON. Shared fields (title, channel path, duration) sit at the top level of the
 * JSON, while start time and timezone go inside a nested object whose key matches the "kind"
 * string. The serializer and deserializer must agree on these key names, on the month offset and
 * on the duration unit conversion, or values will not survive a round trip. Both are exposed as
 * static adapters so they can be registered with a Gson builder.
 */
package com.raltania.tablo.model.objects.guide

import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.time.millisToSeconds
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import com.raltania.tablo.model.objects.paths.ObjectPath
import java.util.TimeZone

sealed class GuideManualProgramConfig {
    abstract val title: String
    abstract val channelPath: ObjectPath
    abstract val durationMs: Long
    abstract val hour: Int
    abstract val minute: Int

    data class Once(
        override val title: String,
        override val channelPath: ObjectPath,
        override val durationMs: Long,
        override val hour: Int,
        override val minute: Int,
        val year: Int,
        // Zero-based month, as in java.util.Calendar
        val month: Int,
        val dayOfMonth: Int,
        val timezone: TimeZone
    ) : GuideManualProgramConfig()

    data class Recurring(
        override val title: String,
        override val channelPath: ObjectPath,
        override val durationMs: Long,
        override val hour: Int,
        override val minute: Int,
        val days: List<ManualProgramDay>,
        val timezone: TimeZone
    ) : GuideManualProgramConfig()

    companion object {
        @JvmStatic
        val serializer = JsonSerializer<GuideManualProgramConfig> { src, _, ctx ->
            val res = JsonObject()
            // The when is exhaustive over the sealed subclasses, so adding a subclass fails to
            // compile here. The if chain below would still compile and simply write no nested
            // object for the new subclass.
            val kind = when (src) {
                is Once -> "once"
                is Recurring -> "recurring"
            }
            res.addProperty("kind", kind)
            res.addProperty("title", src.title)
            res.add("channel_path", ctx.serialize(src.channelPath))
            // Duration is written with millisToSeconds and read back with secondsToMillis, so
            // these two extensions must stay inverse for durationMs to round-trip.
            res.addProperty("duration", src.durationMs.millisToSeconds())

            if (src is Once) {
                res.add("once", JsonObject().apply {
                    addProperty("year", src.year)
                    // JSON months are one-based, so a stored month of 11 is written as 12. The
                    // deserializer subtracts one to reverse this.
                    addProperty("month", src.month + 1)
                    addProperty("day", src.dayOfMonth)
                    addProperty("hour", src.hour)
                    addProperty("minute", src.minute)
                    // Only the zone ID string is written. The deserializer rebuilds the zone from
                    // that ID alone.
                    addProperty("timezone", src.timezone.id)
                })
            } else if (src is Recurring) {
                res.add("recurring", JsonObject().apply {
                    // The whole list goes through the context, so whatever adapter Gson has for
                    // ManualProgramDay decides each entry's shape.
                    add("days", ctx.serialize(src.days))
                    addProperty("hour", src.hour)
                    addProperty("minute", src.minute)
                    addProperty("timezone", src.timezone.id)
                })
            }

            res
        }

        @JvmStatic
        val deserializer = JsonDeserializer<GuideManualProgramConfig> { element, _, ctx ->
            val obj = element.asJsonObject
            // The shared fields are read before "kind" is checked, so they are required for both
            // variants.
            val title = APIParser.deserializeV1(ctx, obj["title"], String::class.java)
            val channelPath = APIParser.deserializeV1(ctx, obj["channel_path"], ObjectPath::class.java)
            val duration = APIParser.deserializeV1(ctx, obj["duration"], Long::class.javaObjectType).secondsToMillis()
            // If "kind" or the matching nested object is absent, this throws instead of returning
            // a partial config. An unrecognised kind reaches the explicit
            // IllegalArgumentException.
            when (val kind = obj["kind"].asString) {
                "once" -> {
                    val resObj = obj["once"].asJsonObject
                    val year = APIParser.deserializeV1(ctx, resObj["year"], Int::class.javaObjectType)
                    // This undoes the +1 from serialization, so a JSON month of 1 becomes 0.
                    val month = APIParser.deserializeV1(ctx, resObj["month"], Int::class.javaObjectType) - 1
                    val dayOfMonth = APIParser.deserializeV1(ctx, resObj["day"], Int::class.javaObjectType)
                    val hour = APIParser.deserializeV1(ctx, resObj["hour"], Int::class.javaObjectType)
                    val minute = APIParser.deserializeV1(ctx, resObj["minute"], Int::class.javaObjectType)
                    // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a bad
                    // timezone string quietly yields GMT rather than failing.
                    val timezone = TimeZone.getTimeZone(APIParser.deserializeV1(ctx, resObj["timezone"], String::class.java))
                    Once(title, channelPath, duration, hour, minute, year, month, dayOfMonth, timezone)
                }
                "recurring" -> {
                    val resObj = obj["recurring"].asJsonObject
                    // Each array element is deserialized on its own with the same context, which
                    // mirrors the list serialization in the serializer.
                    val days = resObj["days"].asJsonArray.map { ctx.deserialize<ManualProgramDay>(it, ManualProgramDay::class.java) }
                    val hour = APIParser.deserializeV1(ctx, resObj["hour"], Int::class.javaObjectType)
                    val minute = APIParser.deserializeV1(ctx, resObj["minute"], Int::class.javaObjectType)
                    val timezone = TimeZone.getTimeZone(APIParser.deserializeV1(ctx, resObj["timezone"], String::class.java))
                    Recurring(title, channelPath, duration, hour, minute, days, timezone)
                }
                else -> throw IllegalArgumentException("Unknown manual program kind = '$kind'")
            }
        }
    }
}
