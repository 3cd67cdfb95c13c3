package com.raltania.tablo.analytics.events;

import com.google.common.collect.Maps;
import com.raltania.tablo.analytics.AnalyticsEvent;

import java.util.Map;

/**
 * This gets fired when a device scan has been performed
 *
 */
public final class ScanPerformedEvent extends AnalyticsEvent {
    /**
     * Constructor
     *
     * @param iDeviceCount The number of devices found
     */
    public ScanPerformedEvent(int iDeviceCount) {
        super(createProperties(iDeviceCount));
    }

    /**
     * Builds the property map handed to the base event; the count is stored as text, so 3 devices
     * becomes "3".
     */
    private static Map<String, String> createProperties(int iDeviceCount) {
        Map<String, String> properties = Maps.newHashMap();
        // A scan that finds nothing still reports "0" rather than leaving the key out.
        properties.put("DeviceCount", String.valueOf(iDeviceCount));
        return properties;
    }

    @Override
    protected String getEventID() {
        // Analytics records this event under this name.
        return "ScanPerformedEvent";
    }
}
