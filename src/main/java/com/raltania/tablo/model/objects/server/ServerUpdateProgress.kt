/*
 * Parses the server's update-progress response into a download fraction and an optional install
 * fraction. As a ResourceType it reports the SERVER_UPDATE_PROGRESS path. Both numbers go through
 * APIParser.deserializeV1, and both are bounded between 0.0f and 1.0f before construction.
 */
package com.raltania.tablo.model.objects.server

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.clamp
import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.types.ResourceType

data class ServerUpdateProgress(
    val downloadProgress: Float,
    val installProgress: Float?
) : ResourceType {
    override fun getPath(): ResourcePath = ResourcePath.SERVER_UPDATE_PROGRESS

    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<ServerUpdateProgress> = JsonDeserializer { json, _, context ->
            val jsonObject = json.asJsonObject

            val downloadProgressElement = jsonObject["download_progress"]
            val installProgressElement = jsonObject["install_progress"]

            // The non-null cast makes download_progress mandatory: a null result here throws
            // instead of producing a value.
            val downloadProgress = APIParser.deserializeV1(
                context,
                downloadProgressElement,
                Float::class.java
            ) as Float
            var installProgress: Float? = null
            // A missing key and an explicit JSON null both leave installProgress as null.
            if (installProgressElement != null && !installProgressElement.isJsonNull) {
                installProgress = APIParser.deserializeV1(
                    context,
                    installProgressElement,
                    Float::class.java
                ) as Float?
            }

            // Only a present install value reaches clamp, and the ?. call lets a null pass through
            // unchanged.
            ServerUpdateProgress(
                downloadProgress = downloadProgress.clamp(0.0f, 1.0f),
                installProgress = installProgress?.clamp(0.0f, 1.0f)
            )
        }
    }
}
