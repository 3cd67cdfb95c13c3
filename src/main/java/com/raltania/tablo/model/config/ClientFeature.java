package com.raltania.tablo.model.config;

import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.objects.server.ServerVersion;

/**
 * Client features that need both the variant's support and a server at or above a minimum version.
 */
public enum ClientFeature {
    REMOTE_CONNECT_VIA_WAMP(ServerVersion.createPastVersion());

    private final ServerVersion mMinimumServerVersion;

    ClientFeature(ServerVersion minimumServerVersion) {
        mMinimumServerVersion = minimumServerVersion;
    }

    public boolean isEnabledForServerVersion(ServerVersion serverVersion) {
        // The variant check comes first: an unsupported variant turns the feature off whatever the
        // server version.
        switch (this) {
            case REMOTE_CONNECT_VIA_WAMP:
                if (!VariantConfig.getWAMPRemoteConnectBehaviour().isSupported()) {
                    return false;
                }
                break;
        }
        // A server exactly at the minimum version counts as enabled.
        return serverVersion.isGreaterOrEqual(mMinimumServerVersion);
    }
}
