/*
 * Models a server's software-update status and builds it from snake_case JSON through Gson
 * deserializers. The top-level deserializer reads each section with APIParser and hands the nested
 * values back to the Gson context. The nested deserializers for AvailableReleaseInfo,
 * LastUpdateInfo, LastReleaseInfo and UpdateStep take part only if they are registered with that
 * same Gson instance. LastUpdateInfo picks its variant from an optional error code, and every
 * variant carries release fields read from the same JSON object.
 */
package com.raltania.tablo.model.objects.server

import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.types.ResourceType
import java.util.Date

/**
 * Only updateStepSequence is required; every other section is null when the JSON omits it.
 */
data class ServerUpdateInfo(
        val availableUpdate: AvailableReleaseInfo? = null,
        val lastCheckDate: Date? = null,
        val lastUpdate: LastUpdateInfo? = null,
        val currentUpdateStepIndex: Int? = null,
        val updateStepSequence: List<UpdateStep>
) : ResourceType {

    override fun getPath(): ResourcePath = ResourcePath.SERVER_UPDATE_INFO

    data class AvailableReleaseInfo(
            val releaseDate: Date,
            val version: ServerVersion,
            val identifier: String,
            val releaseNotes: String,
            val sizeMB: Int)

    /**
     * The variant records how the last update ended, and releaseInfo describes the release it
     * concerned in every case.
     */
    sealed class LastUpdateInfo {
        abstract val releaseInfo: LastReleaseInfo

        data class Installed(override val releaseInfo: LastReleaseInfo) : LastUpdateInfo()
        data class DownloadFailed(override val releaseInfo: LastReleaseInfo) : LastUpdateInfo()
        data class Aborted(override val releaseInfo: LastReleaseInfo) : LastUpdateInfo()
    }

    data class LastReleaseInfo(val date: Date, val version: ServerVersion, val identifier: String, val releaseNotes: String)

    /**
     * UNKNOWN covers any step string the deserializer does not list, so an unlisted value does not
     * stop parsing.
     */
    enum class UpdateStep {
        DOWNLOADING, INSTALLING, REBOOTING, UNKNOWN;
    }

    companion object {
        @JvmStatic
        val updateStepDeserializer = JsonDeserializer { json, _, _ ->
            when(json.asString) {
                "downloading" -> UpdateStep.DOWNLOADING
                "installing" -> UpdateStep.INSTALLING
                "rebooting" -> UpdateStep.REBOOTING
                else -> UpdateStep.UNKNOWN
            }
        }

        @JvmStatic
        val lastUpdateInfoDeserializer = JsonDeserializer<LastUpdateInfo> { json, _, context ->
            val obj = json.asJsonObject

            // With no "error" object, errorObj is null and the when below falls through to
            // Installed.
            val errorObj = APIParser.deserializeOptional(context, obj.get("error"), JsonObject::class.java).orNull()

            val errorCode = errorObj?.let { it.get("code").asString }

            // For example, {"error":{"code":"update_aborted"},"date":…} gives Aborted. Any other
            // code, including one not listed, gives Installed. The whole object is parsed as
            // LastReleaseInfo, so the release fields sit beside "error".
            when (errorCode) {
                "download_failed" -> LastUpdateInfo.DownloadFailed(APIParser.deserializeV1(context, obj, LastReleaseInfo::class.java))
                "update_aborted" -> LastUpdateInfo.Aborted(APIParser.deserializeV1(context, obj, LastReleaseInfo::class.java))
                else -> LastUpdateInfo.Installed(APIParser.deserializeV1(context, obj, LastReleaseInfo::class.java))
            }
        }

        @JvmStatic
        val lastReleaseInfoDeserializer = JsonDeserializer { json, _, context ->
            val obj = json.asJsonObject

            // All four fields go through deserializeV1, and the date is read from "date" here but
            // from "release_date" for an available release.
            LastReleaseInfo(
                    APIParser.deserializeV1(context, obj.get("date"), Date::class.java),
                    APIParser.deserializeV1(context, obj.get("version"), ServerVersion::class.java),
                    APIParser.deserializeV1(context, obj.get("identifier"), String::class.java),
                    APIParser.deserializeV1(context, obj.get("release_notes"), String::class.java))
        }

        @JvmStatic
        val availableReleaseInfoDeserializer = JsonDeserializer { json, _, context ->
            val obj = json.asJsonObject

            AvailableReleaseInfo(
                    APIParser.deserializeV1(context, obj.get("release_date"), Date::class.java),
                    APIParser.deserializeV1(context, obj.get("version"), ServerVersion::class.java),
                    APIParser.deserializeV1(context, obj.get("identifier"), String::class.java),
                    APIParser.deserializeV1(context, obj.get("release_notes"), String::class.java),
                    APIParser.deserializeV1(context, obj.get("size"), Int::class.javaObjectType))
        }

        @JvmStatic
        val deserializer = JsonDeserializer { json, _, context ->
            val obj = json.asJsonObject

            // Arguments follow constructor order, and "last_checked_date" fills lastCheckDate.
            // "sequence" skips the optional wrapper, so it must be present as an array. Each of
            // its elements is parsed through the context.
            ServerUpdateInfo(
                    APIParser.deserializeOptional(context, obj.get("available_update"), AvailableReleaseInfo::class.java).orNull(),
                    APIParser.deserializeOptional(context, obj.get("last_checked_date"), Date::class.java).orNull(),
                    APIParser.deserializeOptional(context, obj.get("last_update"), LastUpdateInfo::class.java).orNull(),
                    APIParser.deserializeOptional(context, obj.get("current_step"), Int::class.javaObjectType).orNull(),
                    obj.get("sequence").asJsonArray.map { context.deserialize<UpdateStep>(it, UpdateStep::class.java) })
        }

    }
}
