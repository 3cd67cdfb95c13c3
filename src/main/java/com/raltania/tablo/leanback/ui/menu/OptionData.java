/*
 * Immutable description of one menu entry: an id, a label, normal and focused icon resource ids,
 * an enabled flag and whether it ends a section. The adapter uses the id to match rows and to
 * detect the HOME entry. equals and hashCode cover all six fields, so two options with one id but
 * different labels share a row yet are unequal. It travels through Parcels in MenuOptionView's
 * saved state.
 */
package com.raltania.tablo.leanback.ui.menu;

import android.os.Parcel;
import android.os.Parcelable;

public final class OptionData implements Parcelable {

    private final String mLabel;
    private final int mNormalIconId;
    private final int mFocusedIconId;
    private final boolean mEnabled;
    private final boolean mLastInSection;
    private final int mId;

    /**
     * Shorthand for an enabled option that does not end a section.
     */
    public OptionData(int id, String label, int normalIconId, int focusedIconId) {
        this(id, label, normalIconId, focusedIconId, true, false);
    }

    public OptionData(int id, String label, int normalIconId, int focusedIconId, boolean enabled, boolean lastInSection) {
        mId = id;
        mLabel = label;
        mNormalIconId = normalIconId;
        mFocusedIconId = focusedIconId;
        mEnabled = enabled;
        mLastInSection = lastInSection;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getNormalIconId() {
        return mNormalIconId;
    }

    public int getFocusedIconId() {
        return mFocusedIconId;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isLastInSection() {
        return mLastInSection;
    }

    public int getId() { return mId; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OptionData that = (OptionData) o;

        if (mId != that.mId) return false;
        if (mNormalIconId != that.mNormalIconId) return false;
        if (mFocusedIconId != that.mFocusedIconId) return false;
        if (mEnabled != that.mEnabled) return false;
        if (mLastInSection != that.mLastInSection) return false;
        return mLabel.equals(that.mLabel);
    }

    @Override
    public int hashCode() {
        // 31-multiplier combination over the same fields equals compares, so equal options produce
        // equal hashes.
        int result = mId;
        result = 31 * result + mLabel.hashCode();
        result = 31 * result + mNormalIconId;
        result = 31 * result + mFocusedIconId;
        result = 31 * result + (mEnabled ? 1 : 0);
        result = 31 * result + (mLastInSection ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OptionData('" + mLabel + "')";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; booleans are written as the ints 1
        // or 0.
        dest.writeInt(mId);
        dest.writeString(this.mLabel);
        dest.writeInt(this.mNormalIconId);
        dest.writeInt(this.mFocusedIconId);
        dest.writeInt(this.mEnabled ? 1 : 0);
        dest.writeInt(this.mLastInSection ? 1 : 0);
    }

    private OptionData(Parcel in) {
        mId = in.readInt();
        this.mLabel = in.readString();
        this.mNormalIconId = in.readInt();
        this.mFocusedIconId = in.readInt();
        // Any non-zero int reads back as true.
        this.mEnabled = in.readInt() != 0;
        this.mLastInSection = in.readInt() != 0;
    }

    public static final Parcelable.Creator<OptionData> CREATOR = new Parcelable.Creator<OptionData>() {
        @Override
        public OptionData createFromParcel(Parcel source) {
            return new OptionData(source);
        }

        @Override
        public OptionData[] newArray(int size) {
            return new OptionData[size];
        }
    };
}
