/*
 * Pairs a Tablo found on the network with whether it is paired, as one row of the
 * discovered-device list. Instances can travel through Android parcels or Java serialization.
 * match() lets list diffing tell the same device with changed details apart from a different
 * device.
 */
package com.raltania.tablo.viewmodel.tablomanagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;

import java.io.Serializable;

public class ReachableTabloViewData implements Parcelable, Serializable, Matchable<ReachableTabloViewData> {

    /**
     * Copied from the tablo info once, at construction; it is not re-read if that info changes
     * later.
     */
    private String mName;
    private boolean mIsPaired;
    private final ResolvedTabloInfo mTabloInfo;

    /**
     * tabloInfo must be non-null, because its name is read here.
     */
    public ReachableTabloViewData(ResolvedTabloInfo tabloInfo, boolean isPaired) {
        mTabloInfo = tabloInfo;
        mName = tabloInfo.getName();
        mIsPaired = isPaired;
    }

    public String getName() {
        return mName;
    }

    public boolean isPaired() {
        return mIsPaired;
    }

    public ResolvedTabloInfo getTabloInfo() {
        return mTabloInfo;
    }

    /**
     * Identity is the server ID alone. Equal value needs equal tablo info and the same paired
     * flag; mName is not compared. For example, one device that became paired gives
     * SAME_IDENTITY_INEQUAL_VALUE.
     */
    @Override
    public MatchResult match(ReachableTabloViewData that) {
        final boolean ownerIdsEqual = mTabloInfo.getServerID().equals(that.mTabloInfo.getServerID());

        if (!ownerIdsEqual) {
            return MatchResult.DIFFERENT_IDENTITY;
        } else if (mTabloInfo.equals(that.mTabloInfo) && mIsPaired == that.mIsPaired) {
            return MatchResult.SAME_IDENTITY_EQUAL_VALUE;
        } else {
            return MatchResult.SAME_IDENTITY_INEQUAL_VALUE;
        }
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReachableTabloViewData that = (ReachableTabloViewData) o;

        // Unlike match(), full equality also compares mName.
        if (mIsPaired != that.mIsPaired) return false;
        if (!mTabloInfo.equals(that.mTabloInfo)) return false;
        return mName.equals(that.mName);
    }

    @Override public int hashCode() {
        int result = mTabloInfo.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mIsPaired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ReachableTabloViewData{" +
                "mName='" + mName + '\'' +
                ", mIsPaired=" + mIsPaired +
                ", mTabloInfo=" + mTabloInfo +
                '}';
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order (info, name, paired as 1 or 0) must mirror the read order in the Parcel
     * constructor, or fields are read into the wrong slots.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mTabloInfo, 0);
        dest.writeString(mName);
        dest.writeInt(mIsPaired ? 1 : 0);
    }

    private ReachableTabloViewData(Parcel in) {
        mTabloInfo = in.readParcelable(ResolvedTabloInfo.class.getClassLoader());
        mName = in.readString();
        // Any stored value other than 1 reads back as not paired.
        mIsPaired = in.readInt() == 1;
    }

    public static final Creator<ReachableTabloViewData> CREATOR = new Creator<ReachableTabloViewData>() {
        public ReachableTabloViewData createFromParcel(Parcel source) {return new ReachableTabloViewData(source);}

        public ReachableTabloViewData[] newArray(int size) {return new ReachableTabloViewData[size];}
    };
}
