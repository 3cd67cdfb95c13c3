/*
 * Holds the display values for one channel: its path, a ChannelID built from that path, a
 * formatted number string, a network label and the raw major and minor numbers. One constructor
 * reads these from a GuideChannel and the other from separate values. Both use the same labelling
 * rule: the network affiliate when there is one, otherwise the call sign.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ChannelNumber;
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter;
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID;

/**
 * Immutable POJO that contains fields only used for live tv
 */

public final class ChannelData {
    final private ChannelID mChannelID;
    final private ObjectPath mPath;
    final private String mNumber;
    final private String mNetwork;
    final private int mMajor;
    final private int mMinor;

    public ChannelData(GuideChannel channel) {
        mPath = channel.getPath();
        mChannelID = new ChannelID(channel.getPath());
        mNumber = ChannelFormatter.formatChannelNumber(channel.getNumber());
        // Guava's or() picks the network when present, otherwise the call sign.
        mNetwork = channel.getNetwork().or(channel.getCallSign());
        mMajor = channel.getNumber().getMajor();
        mMinor = channel.getNumber().getMinor();
    }

    /**
     * A null networkAffiliate falls back to callSign, mirroring the Optional rule above. Both the
     * major and minor ints are read from the ChannelNumber passed as major.
     */
    public ChannelData(ObjectPath path, ChannelNumber major, String callSign, String networkAffiliate) {
        mPath = path;
        mNumber = ChannelFormatter.formatChannelNumber(major);
        mNetwork = (networkAffiliate != null) ? networkAffiliate : callSign;
        mChannelID = new ChannelID(path);
        mMajor = major.getMajor();
        mMinor = major.getMinor();
    }

    public ChannelID getChannelID() {
        return mChannelID;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public ObjectPath getPath() {
        return mPath;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    @Override
    public boolean equals(Object object) {
        // Equality uses only the path, the formatted number and the network; mChannelID, mMajor
        // and mMinor are left out.
        if (!(object instanceof ChannelData)) {
            return false;
        }

        ChannelData other = (ChannelData)object;
        return mPath.equals(other.mPath) &&
                mNumber.equals(other.mNumber) &&
                mNetwork.equals(other.mNetwork);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal instances hash alike.
        return HashUtil.combine(mPath.hashCode(), mNumber.hashCode(), mNetwork.hashCode());
    }

    @Override
    public String toString() {
        return "ChannelData(" + mPath + ", " + mNumber + ')';
    }

}
