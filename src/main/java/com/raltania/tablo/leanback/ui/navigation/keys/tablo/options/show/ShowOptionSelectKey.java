/*
 * Names a screen for picking one show option, identified by a show path and the class of the view
 * model behind the choice. The public constructor checks only that the path is non-null and of a
 * show kind. createFragment passes both values to ShowOptionSelectFragment.create, and
 * getParentKey puts the screen under TabloKey.create(). Both fields form the key's identity in the
 * tag, equals, hashCode and the parcel, where the path is written as a Parcelable and then the
 * class as a Serializable.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.show;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.options.show.select.ShowOptionSelectFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.options.show.select.ShowOptionSelectVM;

public final class ShowOptionSelectKey extends BaseKey implements GroupChildKey {

    private final ObjectPath mShowPath;
    /**
     * View model class handed to the select fragment; it is stored as given and sent through the
     * parcel as a Serializable.
     */
    private final Class<? extends ShowOptionSelectVM> mOptionSelectVMClass;

    public ShowOptionSelectKey(ObjectPath showPath, Class<? extends ShowOptionSelectVM> optionSelectVMClass) {
        // Null is tested before getKind() is called, and any non-show path is rejected with the
        // path in the message.
        if(showPath == null || !showPath.getKind().isShow()) {
            throw new IllegalArgumentException("Invalid Show path: " + showPath);
        }

        this.mShowPath = showPath;
        this.mOptionSelectVMClass = optionSelectVMClass;
    }

    @Override
    public Fragment createFragment() {
        return ShowOptionSelectFragment.create(mShowPath, mOptionSelectVMClass);
    }

    @Override
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    @Override
    public String getFragmentTag() {
        // The canonical class name separates the tags of one show opened with different view
        // models.
        return "ShowOptionSelectKey(" + mShowPath + ", " + mOptionSelectVMClass.getCanonicalName() + ")";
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
        dest.writeParcelable(mShowPath, 0);
        // Written second, so the parcel constructor must read the path first and the class after
        // it.
        dest.writeSerializable(mOptionSelectVMClass);
    }

    public static final Parcelable.Creator<ShowOptionSelectKey> CREATOR = new Parcelable.Creator<ShowOptionSelectKey>() {
        @Override
        public ShowOptionSelectKey createFromParcel(Parcel in) {
            return new ShowOptionSelectKey(in);
        }

        @Override
        public ShowOptionSelectKey[] newArray(int size) {
            return new ShowOptionSelectKey[size];
        }
    };

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private ShowOptionSelectKey(Parcel in) {
        mShowPath = in.readParcelable(ObjectPath.class.getClassLoader());
        // The unchecked cast assumes the serialized value is the class that writeToParcel stored.
        mOptionSelectVMClass = (Class<? extends ShowOptionSelectVM>) in.readSerializable();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // BaseKey's equality must also hold before the fields are compared.
        if (!super.equals(o)) return false;

        ShowOptionSelectKey that = (ShowOptionSelectKey) o;

        // Both the view model class and the show path must match for two keys to be the same
        // destination.
        if (!mOptionSelectVMClass.equals(that.mOptionSelectVMClass)) return false;
        return mShowPath.equals(that.mShowPath);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The class and then the path are each folded in with 31 on top of BaseKey's hash,
        // mirroring the fields equals checks.
        result = 31 * result + mOptionSelectVMClass.hashCode();
        result = 31 * result + mShowPath.hashCode();
        return result;
    }
}
