/*
 * Builds an immutable snapshot of server settings from a JSON object, turning raw strings and
 * booleans into small sealed-class states. Gson reaches the nested Deserializer through the
 * class-level JsonAdapter. That deserializer reads the required booleans directly and hands the
 * other fields to APIParser.deserializeV1 along with the context. From there the annotated LED,
 * audio and commercial-skip types reach their own adapters. Optional keys end up as null or a
 * fixed fallback, and an unrecognised string maps to a default state rather than failing the
 * parse.
 */
package com.raltania.tablo.model.objects.server

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.types.ResourceType
import java.lang.reflect.Type

@JsonAdapter(SettingsInfo.Deserializer::class)
data class SettingsInfo(
    val isAutoDeleteEnabled: Boolean,
    val isExcludeDuplicatesEnabled: Boolean,
    val isExtendLiveRecordingsEnabled: Boolean,
    val isFastLiveStartupOn: Boolean?,
    val recordingQualityPath: ObjectPath?,
    val liveQualityPath: ObjectPath?,
    val ledState: LEDState,
    val audioFormat: AudioFormat?,
    val commercialSkipSetting: CommercialSkipSetting,
    val dataCollection: DataCollection
) : ResourceType {

    /**
     * Only On counts as enabled, so both an explicit off and a missing setting (None) read as
     * false.
     */
    val isCommercialSkipEnabled: Boolean
        get() = commercialSkipSetting == CommercialSkipSetting.On

    override fun getPath(): ResourcePath = ResourcePath.SETTINGS_INFO

    @JsonAdapter(LEDState.Deserializer::class)
    sealed class LEDState {
        object On : LEDState()
        object Off : LEDState()
        object Dim : LEDState()

        /**
         * The deserializer below compares incoming strings against these values, so they must
         * match the server's spelling exactly.
         */
        val apiString: String
            get() = when (this) {
                is On -> "on"
                is Off -> "off"
                is Dim -> "dim"
            }

        class Deserializer : JsonDeserializer<LEDState> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): LEDState {
                // asString throws for a JSON object or JSON null, so only a string-like primitive
                // gets past this line.
                val state = json.asString
                // Matching is exact and case-sensitive, so "ON", "Dim " or any unknown value all
                // fall through to Off.
                return when {
                    state == LEDState.On.apiString -> On
                    state == LEDState.Off.apiString -> Off
                    state == LEDState.Dim.apiString -> Dim
                    else -> Off
                }
            }
        }
    }

    @JsonAdapter(CommercialSkipSetting.Deserializer::class)
    sealed class CommercialSkipSetting {
        object On : CommercialSkipSetting()
        object Off : CommercialSkipSetting()
        object None : CommercialSkipSetting()

        val apiString: String
            get() = when (this) {
                is On -> "on"
                is Off -> "off"
                is None -> "none"
            }

        class Deserializer : JsonDeserializer<CommercialSkipSetting> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): CommercialSkipSetting {
                val skipSetting = json.asString
                return when {
                    // Both the literal "none" and any unrecognised string end up as None.
                    skipSetting == On.apiString -> On
                    skipSetting == Off.apiString -> Off
                    else -> None
                }
            }
        }
    }

    @JsonAdapter(AudioFormat.Deserializer::class)
    sealed class AudioFormat {
        object AAC : AudioFormat()
        object AC3 : AudioFormat()

        val apiString: String
            get() = when (this) {
                is AAC -> "aac"
                is AC3 -> "ac3"
            }

        class Deserializer : JsonDeserializer<AudioFormat> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): AudioFormat {
                val format = json.asString
                // Anything but exactly "aac" or "ac3" (for example "AC3" or "eac3") is treated as
                // AAC.
                return when {
                    format == AAC.apiString -> AAC
                    format == AC3.apiString -> AC3
                    else -> AAC
                }
            }
        }
    }

    /**
     * Has no wire string or adapter of its own; the SettingsInfo deserializer derives it from a
     * JSON boolean, with None standing for a key that is absent or null.
     */
    sealed class DataCollection {
        object On : DataCollection()
        object Off : DataCollection()
        object None : DataCollection()
    }

    class Deserializer : JsonDeserializer<SettingsInfo> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): SettingsInfo {
            val jsonObject = json.asJsonObject

            // These three keys are required: a missing key or JSON null makes asBoolean throw,
            // which aborts the whole settings parse.
            val isAutoDeleteEnabled = jsonObject["auto_delete_recordings"].asBoolean
            val isExcludeDuplicatesEnabled = jsonObject["exclude_duplicates"].asBoolean
            val isExtendLiveRecordingsEnabled = jsonObject["extend_live_recordings"].asBoolean
            // An absent key and an explicit JSON null both give null; otherwise the element is
            // converted as a boxed Boolean.
            val isFastLiveStartupOn =
                jsonObject["fast_live_startup"]?.let { if (it.isJsonNull) null else APIParser.deserializeV1(context, it, Boolean::class.javaObjectType) }
            // Parsed before the live quality, which reuses it whenever livetv_quality is missing
            // or JSON null, not only when absent.
            val recordingQualityPath =
                jsonObject["recording_quality"]?.let { if (it.isJsonNull) null else APIParser.deserializeV1(context, it, ObjectPath::class.java) }
            // Live TV quality falls back to the recording quality when absent
            val liveQualityPath =
                jsonObject["livetv_quality"]?.let { if (it.isJsonNull) null else APIParser.deserializeV1(context, it, ObjectPath::class.java) }
                    ?: recordingQualityPath
            // Unlike its neighbours, led gets no absence or null check; the element goes to
            // APIParser as is, and the result is stored as a non-null LEDState.
            val ledState = APIParser.deserializeV1(context, jsonObject["led"], LEDState::class.java)
            val audioFormat =
                jsonObject["audio"]?.let { if (it.isJsonNull) null else APIParser.deserializeV1(context, it, AudioFormat::class.java) }
            // Missing, null and "none" all collapse to None, whereas a missing audio field stays
            // null.
            val commercialSkipSetting =
                jsonObject["commercial_skip"]?.let { if (it.isJsonNull) null else APIParser.deserializeV1(context, it, CommercialSkipSetting::class.java) }
                    ?: CommercialSkipSetting.None
            // A JSON true gives On and false gives Off; a missing key or JSON null skips both lets
            // and lands on None.
            val dataCollection = jsonObject["data_collection"]
                ?.let { if (it.isJsonNull) null else APIParser.deserializeV1(context, it, Boolean::class.javaObjectType) }
                ?.let { isEnabled ->
                    if (isEnabled) DataCollection.On else DataCollection.Off
                } ?: DataCollection.None

            // Arguments are positional, so swapping two same-typed entries, such as the three
            // Booleans or the two quality paths, would still compile but store the values in the
            // wrong fields.
            return SettingsInfo(
                isAutoDeleteEnabled,
                isExcludeDuplicatesEnabled,
                isExtendLiveRecordingsEnabled,
                isFastLiveStartupOn,
                recordingQualityPath,
                liveQualityPath,
                ledState,
                audioFormat,
                commercialSkipSetting,
                dataCollection
            )
        }
    }
}
