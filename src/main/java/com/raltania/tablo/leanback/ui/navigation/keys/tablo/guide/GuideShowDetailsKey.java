/*
 * Navigation key for GuideShowDetailsFragment, built from a required GuideShow path and an
 * optional GuideAiring path to highlight. The constructors validate both kinds and hold a missing
 * airing as Guava's Optional.absent(). Both values feed the fragment, the tag, equality and
 * hashing. Parceling writes the show path and then the airing path or null, and the private Parcel
 * constructor reads them back in the same order.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.guide;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class GuideShowDetailsKey extends BaseKey implements GroupChildKey {
    public GuideShowDetailsKey(ObjectPath guideShowPath) {
        // Shorthand for "no airing to highlight"; the two-argument constructor turns the null into
        // Optional.absent().
        this(guideShowPath, null);
    }

    /**
     * Creates a new key to display a GuideShowDetailsFragment.
     *
     * @param guideShowPath The ObjectPath of a GuideShow to show details about.
     * @param airingPath    The ObjectPath of a GuideAiring to highlight.
     * @throws IllegalArgumentException If {@code guideShowPath} is not a GuideShow type.
     *                                  If {@code airingPath} is not {@code null} or a GuideAiring type.
     */
    public GuideShowDetailsKey(ObjectPath guideShowPath, ObjectPath airingPath) {
        if (guideShowPath == null || !guideShowPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("Invalid GuideShow path: " + guideShowPath);
        }

        // A null airing is allowed; only a non-null airing path of the wrong kind is rejected.
        if (airingPath != null && !airingPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("Invalid GuideAiring path: " + airingPath);
        }

        mGuideShowPath = guideShowPath;
        mAiringPath = Optional.fromNullable(airingPath);
    }

    @Override
    public Fragment createFragment() {
        return GuideShowDetailsFragment.create(mGuideShowPath, mAiringPath);
    }

    @Override
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    @Override
    public String getFragmentTag() {
        // Embeds both paths, with the airing shown through Optional's toString. For example, the
        // tag reads "GuideShowDetailsKey(<show>, Optional.absent())" when no airing was given, so
        // the same show with and without a highlighted airing gets different tags.
        return "GuideShowDetailsKey(" + mGuideShowPath + ", " + mAiringPath + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mGuideShowPath, 0);
        // orNull writes null for an absent airing. readParcelable returns that as null, and
        // fromNullable turns it back into absent.
        dest.writeParcelable(mAiringPath.orNull(), 0);
    }

    private final ObjectPath mGuideShowPath;
    private final Optional<ObjectPath> mAiringPath;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuideShowDetailsKey that = (GuideShowDetailsKey) o;

        if (!mGuideShowPath.equals(that.mGuideShowPath)) return false;
        // Under Optional equality, two absents are equal, two presents compare their paths, and
        // absent never equals present.
        return mAiringPath.equals(that.mAiringPath);
    }

    @Override
    public int hashCode() {
        // Hashes the tag first, then folds in each path with 31. The null check never fires for
        // mAiringPath, since fromNullable always returns an Optional.
        int result = super.hashCode();
        result = 31 * result + (mGuideShowPath != null ? mGuideShowPath.hashCode() : 0);
        result = 31 * result + (mAiringPath != null ? mAiringPath.hashCode() : 0);
        return result;
    }

//Leanback Parcelable
    public static final Parcelable.Creator<GuideShowDetailsKey> CREATOR = new Parcelable.Creator<GuideShowDetailsKey>() {
        public GuideShowDetailsKey createFromParcel(Parcel in) {
            return new GuideShowDetailsKey(in);

        }

        public GuideShowDetailsKey[] newArray(int size) {
            return new GuideShowDetailsKey[size];
        }
    };

    private GuideShowDetailsKey(Parcel in) {
        // Must read in the same order that writeToParcel wrote: the show path first, then the
        // possibly null airing path.
        mGuideShowPath = (ObjectPath) in.readParcelable(ObjectPath.class.getClassLoader());
        mAiringPath = Optional.fromNullable((ObjectPath) in.readParcelable(ObjectPath.class.getClassLoader()));
    }
}
