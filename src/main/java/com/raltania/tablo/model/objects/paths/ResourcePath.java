/*
 * Names fixed tablo API endpoints that are not object paths by holding a literal path string. The
 * known ones are published as shared constants for server, settings, channel-scan and account
 * information. Unlike ObjectPath, the string carries no kind or ID, and getPath returns it exactly
 * as given. Equality compares the strings when both sides are ResourcePaths.
 */
package com.raltania.tablo.model.objects.paths;

import com.raltania.tablo.model.api.types.APIPath;

/**
 * These are used to represent paths to specific types in the tablo API that aren't object paths.
 * @see ObjectPath
 * @see ListPath
 */
public class ResourcePath extends APIPath {
    // Server
    public static final ResourcePath SERVER_INFO = new ResourcePath("/server/info");
    public static final ResourcePath HARD_DRIVE_INFO = new ResourcePath("/server/harddrives");
    public static final ResourcePath SUBSCRIPTION_STATE = new ResourcePath("/server/subscription");
    public static final ResourcePath TUNER_INFO = new ResourcePath("/server/tuners");
    public static final ResourcePath GUIDE_STATE = new ResourcePath("/server/guide/status");
    public static final ResourcePath SERVER_UPDATE_INFO = new ResourcePath("/server/update/info");
    public static final ResourcePath SERVER_UPDATE_PROGRESS = new ResourcePath("/server/update/progress");
    public static final ResourcePath SETTINGS_INFO = new ResourcePath("/settings/info");
    public static final ResourcePath CHANNEL_SCAN_INFO = new ResourcePath("/channels/info");
    public static final ResourcePath LOCATION_INFO = new ResourcePath("/server/location");
    public static final ResourcePath SERVER_CAPABILITIES = new ResourcePath("/server/capabilities");
    // My Web Account
    public static final ResourcePath ACCOUNT_INFO = new ResourcePath("/account/subscription");
    // Locast stations
    public static final ResourcePath LOCAST_INFO = new ResourcePath("/account/locast/info");;


    private final String mPath;


    /**
     * The string is stored as given, with no check that it starts with a slash or names a real
     * endpoint.
     */
    public ResourcePath(final String path) {
        mPath = path;
    }


    @Override
    public String getPath() {
        return mPath;
    }


    /**
     * When the other object is not a ResourcePath, the result comes from APIPath's equals instead
     * of a plain false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourcePath)) {
            return super.equals(o);
        }

        ResourcePath other = (ResourcePath) o;
        return getPath().equals(other.getPath());
    }

    @Override
    public String toString() {
        // Wraps the path, so SERVER_INFO prints as ResourcePath(/server/info).
        return "ResourcePath(" + getPath() + ")";
    }
}
