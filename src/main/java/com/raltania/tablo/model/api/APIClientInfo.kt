/*
 * Describes the calling client and device to the API. create assembles the fields from the
 * version, device ID, platform and variant. createDefault pulls those values from app-wide
 * singletons. toQueryParameters flattens the result into snake_case query keys.
 */
package com.raltania.tablo.model.api

import com.raltania.common.platform.Platform
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.platform.DeviceID
import com.raltania.tablo.model.variants.TabloVariant

data class APIClientInfo(
    val clientType: String,
    val clientVersion: String,
    val clientBuild: Int,
    val deviceType: String,
    val deviceId: String,
    val deviceName: String?
) {

    companion object {

        @JvmStatic
        fun create(
            versionName: String,
            versionCode: Int,
            deviceUniqueID: String,
            platform: Platform,
            variant: TabloVariant
        ): APIClientInfo {

            // deviceName is always null from this factory, so toQueryParameters leaves out
            // device_name for instances built here.
            val apiClientInfo = APIClientInfo(
                clientType = "Android ${variant.friendlyName}",
                clientVersion = versionName,
                clientBuild = versionCode,
                deviceType = platform.friendlyName,
                deviceId = deviceUniqueID,
                deviceName = null
            )

            return apiClientInfo
        }

        @JvmStatic
        fun createDefault(): APIClientInfo {
            return APIClientInfo.create(
                AppConfig.getVersionName(),
                AppConfig.getVersionCode(),
                DeviceID.uniqueIdentifier,
                Platform.currentPlatform(),
                TabloVariant.currentVariant()
            )
        }
    }

    fun toQueryParameters(): Map<String, Any> {
        val parameters = mutableMapOf<String, Any>()
        parameters["client_type"] = this.clientType
        parameters["client_version"] = this.clientVersion
        // clientBuild stays an Int in the map, which is why the values are typed Any.
        parameters["client_build"] = this.clientBuild
        parameters["device_type"] = this.deviceType
        parameters["device_id"] = this.deviceId

        // device_name is added only when non-null, so a copy with deviceName set yields six keys
        // and otherwise five.
        this.deviceName?.also {
            parameters["device_name"] = it
        }

        return parameters
    }
}
