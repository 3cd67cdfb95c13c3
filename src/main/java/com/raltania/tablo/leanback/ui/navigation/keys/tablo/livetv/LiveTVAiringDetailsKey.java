/*
 * Names the live TV airing details screen for one guide airing path. The public constructor
 * accepts only non-null paths whose kind reports isGuideAiring. createFragment hands that path to
 * the leanback details fragment, and getParentKey places the screen under the group key from
 * TabloKey.create(). The path is the key's only state, so it alone drives the fragment tag,
 * equality and the parcel form, and writeToParcel and the private parcel constructor must stay in
 * step.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.livetv;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsFragmentLeanback;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class LiveTVAiringDetailsKey extends BaseKey implements GroupChildKey {

    /**
     * Path of the guide airing to show; set once and never null after the public constructor.
     */
    private final ObjectPath mGuideAiringPath;

    public LiveTVAiringDetailsKey(ObjectPath guideAiringPath) {
        // Null is tested first so getKind() is never called on null, and any path whose kind is
        // not a guide airing fails at once with the path in the message.
        if(guideAiringPath == null || !guideAiringPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("Invalid GuideAiring path: " + guideAiringPath);
        }

        this.mGuideAiringPath = guideAiringPath;
    }

    @Override
    public Fragment createFragment() {
        return LiveTVAiringDetailsFragmentLeanback.create(mGuideAiringPath);
    }

    @Override
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    @Override
    public String getFragmentTag() {
        // The tag embeds the path's string form, so keys for different airings get distinct tags
        // as long as their paths print differently.
        return "LiveTVAiringDetailsKey(" + mGuideAiringPath + ")";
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
        // Only the path is written, and the private parcel constructor reads that single value
        // back.
        dest.writeParcelable(mGuideAiringPath, 0);
    }

    public static final Parcelable.Creator<LiveTVAiringDetailsKey> CREATOR = new Parcelable.Creator<LiveTVAiringDetailsKey>() {
        @Override
        public LiveTVAiringDetailsKey createFromParcel(Parcel in) {
            return new LiveTVAiringDetailsKey(in);
        }

        @Override
        public LiveTVAiringDetailsKey[] newArray(int size) {
            return new LiveTVAiringDetailsKey[size];
        }
    };

    @SuppressWarnings("ConstantConditions")
    private LiveTVAiringDetailsKey(Parcel in) {
        // Assigns straight from the parcel without the public constructor's kind check, so it
        // restores whatever path writeToParcel stored.
        mGuideAiringPath = in.readParcelable(ObjectPath.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LiveTVAiringDetailsKey that = (LiveTVAiringDetailsKey) o;

        // Once the class match above has ruled out other key types, equality rests on the path
        // alone.
        return mGuideAiringPath.equals(that.mGuideAiringPath);
    }

    @Override
    public int hashCode() {
        // Starts from BaseKey's hash and folds in the path with multiplier 31; a null path would
        // add 0.
        int result = super.hashCode();
        result = 31 * result + (mGuideAiringPath != null ? mGuideAiringPath.hashCode() : 0);
        return result;
    }
}
