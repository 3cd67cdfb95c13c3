/*
 * Names the options screen for one show path. The public constructor accepts only non-null paths
 * whose kind reports isShow, createFragment passes the path to ShowOptionsFragmentLeanback, and
 * getParentKey places the screen under TabloKey.create(). The path is the only state, so it alone
 * decides the tag, equality, hashing and the single value written to and read from the parcel.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.show;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsFragmentLeanback;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class ShowOptionsKey extends BaseKey implements GroupChildKey {

    /**
     * Show whose options are shown; never null after the public constructor.
     */
    private final ObjectPath mShowPath;

    public ShowOptionsKey(ObjectPath showPath) {
        // Checking null first keeps getKind() off a null path, and any non-show path fails at
        // once.
        if(showPath == null || !showPath.getKind().isShow()) {
            throw new IllegalArgumentException("Invalid Show path: " + showPath);
        }

        this.mShowPath = showPath;
    }

    @Override
    public Fragment createFragment() {
        return ShowOptionsFragmentLeanback.create(mShowPath);
    }

    @Override
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    @Override
    public String getFragmentTag() {
        // The tag follows the path's string form, so each show gets its own tag as far as paths
        // print distinctly.
        return "ShowOptionsKey(" + mShowPath + ")";
    }



    /*
     ****** Parcelable Implementation ******
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the path is written, matching the single read in the parcel constructor.
        dest.writeParcelable(mShowPath, 0);
    }

    public static final Parcelable.Creator<ShowOptionsKey> CREATOR = new Parcelable.Creator<ShowOptionsKey>() {
        @Override
        public ShowOptionsKey createFromParcel(Parcel in) {
            return new ShowOptionsKey(in);
        }

        @Override
        public ShowOptionsKey[] newArray(int size) {
            return new ShowOptionsKey[size];
        }
    };

    @SuppressWarnings("ConstantConditions")
    private ShowOptionsKey(Parcel in) {
        // Restores the path directly, skipping the public constructor's show check.
        mShowPath = in.readParcelable(ObjectPath.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShowOptionsKey that = (ShowOptionsKey) o;

        // With other classes excluded above, two keys are equal exactly when their show paths are
        // equal.
        return mShowPath.equals(that.mShowPath);
    }

    @Override
    public int hashCode() {
        // Mixes the path into BaseKey's hash with multiplier 31, adding 0 for a null path.
        int result = super.hashCode();
        result = 31 * result + (mShowPath != null ? mShowPath.hashCode() : 0);
        return result;
    }
}
