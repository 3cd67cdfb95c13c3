/*
 * Navigation key for the details screen of one recorded show, with an optional recorded airing
 * inside it. The public constructors check the kind of each path before storing it. createFragment
 * hands both paths to RecordedShowDetailsFragment.create, and the parcel constructor restores them
 * in the order writeToParcel stored them. The key's group parent comes from TabloKey.create(), and
 * its equality, hash and fragment tag all depend on both paths.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.recordings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.leanback.ui.recordings.showdetails.RecordedShowDetailsFragment;
import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class RecordedShowDetailsKey extends BaseKey implements GroupChildKey {
    public static final Parcelable.Creator<RecordedShowDetailsKey> CREATOR = new Parcelable.Creator<RecordedShowDetailsKey>() {
        public RecordedShowDetailsKey createFromParcel(Parcel parcel) {
            return new RecordedShowDetailsKey(parcel);
        }

        public RecordedShowDetailsKey[] newArray(int i) {
            return new RecordedShowDetailsKey[i];
        }
    };
    /**
     * Absent when no airing was given; never null itself, because both constructors wrap the value
     * with Optional.fromNullable.
     */
    private final Optional<ObjectPath> mRecordedAiringPath;
    private final ObjectPath mRecordedShowPath;

    public RecordedShowDetailsKey(ObjectPath showPath) {
        this(showPath, null);
    }

    public RecordedShowDetailsKey(ObjectPath showPath, ObjectPath airingPath) {
        // The show path must be non-null and of recorded-show kind. The airing path may be null,
        // which becomes absent, but a non-null one must be of recorded-airing kind; otherwise an
        // IllegalArgumentException is thrown.
        if (showPath == null || !showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Invalid RecordedShow path: " + showPath);
        } else if (airingPath == null || airingPath.getKind().isRecordedAiring()) {
            this.mRecordedShowPath = showPath;
            this.mRecordedAiringPath = Optional.fromNullable(airingPath);
        } else {
            throw new IllegalArgumentException("Invalid RecordedAiring path: " + airingPath);
        }
    }

    public Fragment createFragment() {
        return RecordedShowDetailsFragment.create(this.mRecordedShowPath, this.mRecordedAiringPath);
    }

    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    public String getFragmentTag() {
        // Both paths are in the tag, so the same show opened with and without an airing gets
        // distinct tags; an absent airing prints as Optional.absent().
        return "RecordedShowDetailsKey(" + this.mRecordedShowPath + ", " + this.mRecordedAiringPath + ")";
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.mRecordedShowPath, 0);
        // A missing airing is written as a null parcelable, which readParcelable returns as null
        // and the private constructor turns back into an absent Optional.
        parcel.writeParcelable(this.mRecordedAiringPath.orNull(), 0);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RecordedShowDetailsKey recordedShowDetailsKey = (RecordedShowDetailsKey) obj;
        if (!this.mRecordedShowPath.equals(recordedShowDetailsKey.mRecordedShowPath)) {
            return false;
        }
        // Guava Optional equality treats two absent values as equal and otherwise compares the
        // contained paths.
        if (this.mRecordedAiringPath.equals(recordedShowDetailsKey.mRecordedAiringPath)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return (((super.hashCode() * 31) + (this.mRecordedShowPath != null ? this.mRecordedShowPath.hashCode() : 0)) * 31) + (this.mRecordedAiringPath != null ? this.mRecordedAiringPath.hashCode() : 0);
    }

    private RecordedShowDetailsKey(Parcel parcel) {
        this.mRecordedShowPath = (ObjectPath) parcel.readParcelable(ObjectPath.class.getClassLoader());
        this.mRecordedAiringPath = Optional.fromNullable((ObjectPath) parcel.readParcelable(ObjectPath.class.getClassLoader()));
    }

    public int describeContents() {
        return 0;
    }
}
