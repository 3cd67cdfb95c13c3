/*
 * Navigation key for a ReadMoreFragment about one Show or Airing, identified by an ObjectPath. The
 * public constructor checks the path once. The path then forms the fragment tag, drives equals and
 * hashCode, and is the single value written to and read from a parcel. As a GroupChildKey, the key
 * names the Tablo screen as its parent.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.readmore.ReadMoreFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class ReadMoreKey extends BaseKey implements GroupChildKey {
    /**
     * Creates a new key to display a ReadMoreFragment.
     *
     * @param showOrAiringPath The ObjectPath of a Show or Airing to show more details about.
     */
    public ReadMoreKey(ObjectPath showOrAiringPath) {
        // Rejects a null path and any path whose kind is neither an airing nor a show.
        if (showOrAiringPath == null || (!showOrAiringPath.getKind().isAiring() && !showOrAiringPath.getKind().isShow())) {
            throw new IllegalArgumentException("ObjectPath must be a Show or Airing: " + showOrAiringPath);
        }
        mShowOrAiringPath = showOrAiringPath;
    }

    @Override
    public Fragment createFragment() {
        return ReadMoreFragment.create(mShowOrAiringPath);
    }

    @Override
    public GroupParentKey getParentKey() {
        // Returns a new TabloKey on each call, which still equals any other TabloKey because
        // BaseKey compares tags.
        return TabloKey.create();
    }

    @Override
    public String getFragmentTag() {
        // Embeds the path's toString, so the tag varies with the path instead of being the bare
        // class-name tag from BaseKey.
        return "ReadMoreKey(" + mShowOrAiringPath + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mShowOrAiringPath, 0);
    }

    private final ObjectPath mShowOrAiringPath;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReadMoreKey that = (ReadMoreKey) o;

        // Compares only the path, not the tag.
        return mShowOrAiringPath.equals(that.mShowOrAiringPath);
    }

    @Override
    public int hashCode() {
        // Starts from BaseKey's hash of this overridden tag, then folds in the path's own hash
        // with the usual 31 multiplier.
        int result = super.hashCode();
        result = 31 * result + (mShowOrAiringPath != null ? mShowOrAiringPath.hashCode() : 0);
        return result;
    }

//Leanback Parcelable
    public static final Parcelable.Creator<ReadMoreKey> CREATOR = new Parcelable.Creator<ReadMoreKey>() {
        public ReadMoreKey createFromParcel(Parcel in) {
            return new ReadMoreKey(in);

        }

        public ReadMoreKey[] newArray(int size) {
            return new ReadMoreKey[size];
        }
    };

    private ReadMoreKey(Parcel in) {
        // Reads the one parcelable that writeToParcel wrote, using ObjectPath's class loader,
        // without repeating the kind check.
        mShowOrAiringPath = (ObjectPath) in.readParcelable(ObjectPath.class.getClassLoader());
    }
}
