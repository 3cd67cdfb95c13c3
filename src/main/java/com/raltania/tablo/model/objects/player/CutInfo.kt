/*
 * Holds skippable time ranges (cuts) in milliseconds that are read from JSON objects whose "ts"
 * and "te" fields are in seconds. The list deserializer sorts cuts by start time. The lookup
 * methods depend on that order, because find returns the first match.
 */
package com.raltania.tablo.model.objects.player

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis

data class CutInfo(val cuts: List<Cut>) {

    data class Cut(val startMs: Long, val endMs: Long) {

        val duration: Long
            get() {
                // A negative span is clamped to zero. For example, start 5000 and end 4000 give 0.
                return (endMs - startMs).takeIf { it >= 0 } ?: 0
            }

        companion object {

            @JvmStatic
            val deserializer = JsonDeserializer { element, type, context ->
                val obj = element.asJsonObject
                // Float seconds are converted with secondsToMillis into the Long milliseconds that
                // Cut stores.
                val start = obj["ts"].asFloat.secondsToMillis()
                val end = obj["te"].asFloat.secondsToMillis()
                Cut(start, end)
            }

            @JvmStatic
            val serializer = JsonSerializer<Cut> { src, _, context ->
                val obj = JsonObject()
                // Divides by 1000f so that 12500 ms is written as 12.5 seconds.
                obj.addProperty("ts", (src.startMs / 1000f).toFloat())
                obj.addProperty("te", (src.endMs / 1000f).toFloat())
                obj
            }
        }
    }

    /**
     * Both ends are inclusive, so position 6000 matches a cut 4000..6000. When cuts overlap, the
     * one that starts earliest wins.
     */
    fun intersectingCutFor(positionMillis: Long): Cut? = cuts.find { it.startMs <= positionMillis && it.endMs >= positionMillis}
    /**
     * Because the list is sorted, this gives the nearest cut that starts at or after the position.
     * A cut starting exactly at the position is also returned by intersectingCutFor.
     */
    fun nextIntersectingCutFor(positionMillis: Long): Cut? = cuts.find { it.startMs >= positionMillis }

    companion object {

        /**
         * Reads the "cuts" array using a List<Cut> type token and sorts it by startMs before
         * building the object.
         */
        @JvmStatic
        val deserializer = JsonDeserializer { element, type, context ->

            val cuts = APIParser.deserializeV1<List<Cut>>(context, element.asJsonObject["cuts"], object : TypeToken<List<Cut>>(){}.type)
                    .sortedBy { it.startMs }
            CutInfo(cuts)
        }

        @JvmStatic
        val serializer = JsonSerializer<CutInfo> { src, type, context ->
            val obj = JsonObject()
            // Each cut is passed to the context, which handles per-element serialization.
            val arr =
                JsonArray().apply { src.cuts.map { context.serialize(it) }.forEach { add(it) } }
            obj.add("cuts", arr)
            obj
        }
    }
}
