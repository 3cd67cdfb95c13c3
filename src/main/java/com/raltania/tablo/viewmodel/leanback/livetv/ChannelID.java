package com.raltania.tablo.viewmodel.leanback.livetv;

import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;

/**
 * A typesafe wrapper for a guide channel object ID.
 */
public class ChannelID {

    private final int    mRawValue;

    /**
     * Only guide channel paths are accepted, so two ChannelIDs are always comparable by their
     * object ID alone; any other kind throws IllegalArgumentException.
     */
    public ChannelID( ObjectPath objectPath ) {
        if (objectPath.getKind() != ObjectKind.GUIDE_CHANNEL) {
            throw new IllegalArgumentException("ObjectPath is not a GuideChannel: " + objectPath );
        }
        mRawValue = objectPath.getObjectID();
    }

    public int getObjectID() {
        return mRawValue;
    }

    /*
     * For consistency we implement based on mRawValue regardless of what this type represents.
     */

    @Override
    public int hashCode() {
        return mRawValue;
    }

    /**
     * Equality and hash both use only the raw ID, so a Set of ChannelIDs collapses duplicate
     * tuners on the same channel.
     */
    @Override
    public boolean equals( Object o ) {
        if (!(o instanceof ChannelID)) {
            return false;
        }
        ChannelID other = (ChannelID)o;
        return other.mRawValue == this.mRawValue;
    }
}
