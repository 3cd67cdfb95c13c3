/*
 * Builds the device-type filter for a network info request. The companion reads the server
 * behaviour, maps each supported product except plain Tablo to a DeviceType, and wraps the result
 * in a DeviceTypeQuery, whose query map joins the types' wire values under "devices".
 */
package com.raltania.tablo.model.association

import com.raltania.tablo.model.VariantConfig
import com.raltania.tablo.model.objects.server.ServerInfo
import com.raltania.tablo.model.variants.ServerBehaviour

data class ASNetworkInfoRequest(
    val deviceTypeQuery: DeviceTypeQuery,
) {
    enum class DeviceType(internal val value: String) {
        TABLO("tablo"),
        HDMI("hdmi");
    }

    data class DeviceTypeQuery(
        val additionalTypes: List<DeviceType> = listOf(),
    ) {
        /**
         * Computed on first read and then kept for this instance. For example, [HDMI] gives
         * devices to "hdmi", and several types are comma-joined in list order.
         */
        val query: Map<String, String> by lazy {
            mapOf("devices" to additionalTypes.map { it.value }.toList().joinToString(","))
        }
    }

    companion object {
        /**
         * Recomputed on each read. A behaviour other than RemoteServer, or having no supported
         * products, gives a query with no types.
         */
        internal val deviceTypeQueryForVariant: DeviceTypeQuery
            get() {
                val supportedProducts = (VariantConfig.getServerBehaviour() as? ServerBehaviour.RemoteServer)
                    ?.supportedProducts

                // Plain Tablo devices are not listed as additional types
                val queryDeviceTypes = supportedProducts
                    ?.filter { it != ServerInfo.Product.TABLO }
                    ?.map {
                        when (it) {
                            ServerInfo.Product.TABLO -> DeviceType.TABLO
                            ServerInfo.Product.TABLO_HDMI -> DeviceType.HDMI
                        }
                    }
                    .orEmpty()

                return DeviceTypeQuery(queryDeviceTypes)
            }
    }
}
