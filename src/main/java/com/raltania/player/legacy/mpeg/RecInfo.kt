/*
 * Builds a recording description of three stream PIDs and a picture size, from either a plain-text
 * PID file or a versioned JSON document. The File overloads read the whole file as text and pass
 * it to the String parsers. fromJson accepts only version 1, which it hands to fromJsonV1.
 */
package com.raltania.player.legacy.mpeg

import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.StringReader
import java.util.Scanner

data class RecInfo(val pidInfo: PIDInfo, val resolution: Resolution) {

    data class PIDInfo(val pcr: Int, val video: Int, val audio: Int) {
        /**
         * Duplicate PIDs collapse, so the set can hold fewer than three entries; for example, pcr
         * and video both 0x100 give two.
         */
        val pids: Set<Int> get() = setOf(pcr, video, audio)
    }

    data class Resolution(val width: Int, val height: Int)

    companion object {
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun fromPidFile(file: File): RecInfo {
            return fromPidFile(file.readText())
        }

        // Expects exactly three hexadecimal PIDs in the order pcr, video, audio.
        @JvmStatic
        fun fromPidFile(contents: String): RecInfo {
            val pids = try {
                val scanner = Scanner(StringReader(contents))
                val pids = mutableListOf<Int>()
                // Reading stops at the first token that isn't hex, so any text after the PIDs is
                // ignored; for example, "1ff 100 101" gives 511, 256, 257.
                while (scanner.hasNextInt(16)) {
                    pids.add(scanner.nextInt(16))
                }
                pids
            } catch (e: Exception) {
                null
            }
            // A count other than three, or a scanner failure mapped to null above, throws
            // IllegalArgumentException.
            require(pids != null && pids.size == 3) { "Failed to parse PID file." }
            val pidInfo = PIDInfo(
                pcr = pids[0],
                video = pids[1],
                audio = pids[2],
            )
            // PID files carry no resolution.
            val resolution = Resolution(-1, -1)
            return RecInfo(pidInfo, resolution)
        }

        @JvmStatic
        @Throws(FileNotFoundException::class, JSONException::class)
        fun fromJson(file: File): RecInfo {
            return fromJson(file.readText())
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(json: String): RecInfo {
            val jsonObject = JSONObject(json)
            // A missing or non-integer version throws JSONException, and any version other than 1
            // throws IllegalArgumentException.
            return when (val version = jsonObject.getInt("version")) {
                1 -> fromJsonV1(jsonObject)
                else -> throw IllegalArgumentException("Unknown rec.info version: $version")
            }
        }

        @Throws(JSONException::class)
        private fun fromJsonV1(jsonObject: JSONObject): RecInfo {
            // A missing pid or res object, or any missing integer key, throws JSONException
            // instead of falling back to a default.
            val pidObject = jsonObject.getJSONObject("pid")
            val pidInfo = PIDInfo(
                pcr = pidObject.getInt("pcr"),
                video = pidObject.getInt("video"),
                audio = pidObject.getInt("audio"),
            )
            val resObject = jsonObject.getJSONObject("res")
            val resolution = Resolution(
                width = resObject.getInt("width"),
                height = resObject.getInt("height"),
            )
            return RecInfo(pidInfo, resolution)
        }
    }

}
