/*
 * Builds the list path for the channels found by one channel scan by writing the scan's numeric ID
 * into a fixed template. No options are added to its config. The constructor makes no explicit
 * super call, so it runs ListPath's no-argument constructor.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.regex.Pattern;

/**
 * Supported query options:
 * none
 */
public class DiscoveredChannelsListPath extends ListPath {

    private static final String PATH_PATTERN = "/channels/scans/{channelScanID}/discovered";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();


    private final ObjectPath mChannelScanPath;
    private final String mPath;


    /**
     * Any path whose kind is not CHANNEL_SCAN is rejected. For /channels/scans/7 the result is
     * /channels/scans/7/discovered.
     */
    public DiscoveredChannelsListPath(ObjectPath channelScanPath) {
        // Verify the given channel scan.
        if (channelScanPath.getKind() != ObjectKind.CHANNEL_SCAN) {
            throw new IllegalArgumentException("Given object is not a channel scan: " + channelScanPath);
        }

        mChannelScanPath = channelScanPath;

        String channelScanID = StringUtil.from(channelScanPath.getObjectID());
        // Pattern.quote makes the braces literal, so replaceAll does not read them as a regex
        // quantifier.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{channelScanID}"), channelScanID);
    }


    public ObjectPath getChannelScanPath() {
        return mChannelScanPath;
    }



    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }


    @Override
    public String getPath() {
        return mPath;
    }

}
