/*
 * Names the options screen for one guide airing. The constructor accepts only non-null guide
 * airing paths and rejects manual program airings. createFragment passes the path to
 * AiringOptionsFragmentLeanback, and getParentKey files the screen under TabloKey.create(). The
 * path is the only state, so it drives the tag, equality, hashing and the parcel form, and
 * writeToParcel and the private parcel constructor must agree on that single value.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.airing;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsFragmentLeanback;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class AiringOptionsKey extends BaseKey implements GroupChildKey {

    /**
     * Airing whose options are shown; never null after the public constructor.
     */
    private final ObjectPath mGuideAiringPath;

    public AiringOptionsKey(ObjectPath guideAiringPath) {
        // Null is tested first so getKind() is not called on it; paths of any other kind fail with
        // the generic message.
        if(guideAiringPath == null || !guideAiringPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("Invalid GuideAiring path: " + guideAiringPath);
        } else if(guideAiringPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
            throw new IllegalArgumentException("Airing options not supported for manual programs. " + guideAiringPath);
        }

        this.mGuideAiringPath = guideAiringPath;
    }

    @Override
    public Fragment createFragment() {
        return AiringOptionsFragmentLeanback.create(mGuideAiringPath);
    }

    @Override
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    @Override
    public String getFragmentTag() {
        // The tag carries the path's string form, giving one tag per airing as far as paths print
        // distinctly.
        return "AiringOptionsKey(" + mGuideAiringPath + ")";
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
        // Only the path is stored; the parcel constructor reads back exactly this one value.
        dest.writeParcelable(mGuideAiringPath, 0);
    }

    public static final Parcelable.Creator<AiringOptionsKey> CREATOR = new Parcelable.Creator<AiringOptionsKey>() {
        @Override
        public AiringOptionsKey createFromParcel(Parcel in) {
            return new AiringOptionsKey(in);
        }

        @Override
        public AiringOptionsKey[] newArray(int size) {
            return new AiringOptionsKey[size];
        }
    };

    @SuppressWarnings("ConstantConditions")
    private AiringOptionsKey(Parcel in) {
        // Restores the path directly without the public constructor's kind checks.
        mGuideAiringPath = in.readParcelable(ObjectPath.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AiringOptionsKey that = (AiringOptionsKey) o;

        // After the class check, equality depends only on the path.
        return mGuideAiringPath.equals(that.mGuideAiringPath);
    }

    @Override
    public int hashCode() {
        // Mixes the path into BaseKey's hash with multiplier 31, adding 0 for a null path.
        int result = super.hashCode();
        result = 31 * result + (mGuideAiringPath != null ? mGuideAiringPath.hashCode() : 0);
        return result;
    }
}
