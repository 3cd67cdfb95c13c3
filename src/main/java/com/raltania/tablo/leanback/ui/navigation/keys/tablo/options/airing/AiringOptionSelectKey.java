/*
 * Names a screen for picking one airing option, identified by a guide airing path together with
 * the class of the view model behind the choice. The constructor accepts guide airing paths except
 * manual program airings. createFragment passes both values to AiringOptionSelectFragment.create,
 * so one fragment type can be opened with different option view models. Both fields make up the
 * key's identity: they appear in the tag, equals, hashCode and the parcel, where the path goes in
 * as a Parcelable and the class as a Serializable, in a fixed order.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.airing;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.options.airing.select.AiringOptionSelectFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.common.options.airing.select.AiringOptionSelectVM;

public final class AiringOptionSelectKey extends BaseKey implements GroupChildKey {

    private final ObjectPath mGuideAiringPath;
    /**
     * View model class the select fragment is created with. It crosses the parcel as a
     * Serializable, which java.lang.Class supports.
     */
    private final Class<? extends AiringOptionSelectVM> mOptionSelectVMClass;

    public AiringOptionSelectKey(ObjectPath guideAiringPath, Class<? extends AiringOptionSelectVM> optionSelectVMClass) {
        // Runs before the manual-program test, so null never reaches getKind() and non-airing
        // paths get the generic message.
        if(guideAiringPath == null || !guideAiringPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("Invalid GuideAiring path: " + guideAiringPath);
        } else if(guideAiringPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
            throw new IllegalArgumentException("Airing options not supported for manual programs. " + guideAiringPath);
        }

        this.mGuideAiringPath = guideAiringPath;
        this.mOptionSelectVMClass = optionSelectVMClass;
    }

    @Override
    public Fragment createFragment() {
        return AiringOptionSelectFragment.create(mGuideAiringPath, mOptionSelectVMClass);
    }

    @Override
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    @Override
    public String getFragmentTag() {
        // Adding the canonical class name keeps the tags apart when the same airing is opened with
        // two different view models.
        return "AiringOptionSelectKey(" + mGuideAiringPath + ", " + mOptionSelectVMClass.getCanonicalName() + ")";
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
        dest.writeParcelable(mGuideAiringPath, 0);
        // Written after the path, and the parcel constructor must read in this same order.
        dest.writeSerializable(mOptionSelectVMClass);
    }

    public static final Parcelable.Creator<AiringOptionSelectKey> CREATOR = new Parcelable.Creator<AiringOptionSelectKey>() {
        @Override
        public AiringOptionSelectKey createFromParcel(Parcel in) {
            return new AiringOptionSelectKey(in);
        }

        @Override
        public AiringOptionSelectKey[] newArray(int size) {
            return new AiringOptionSelectKey[size];
        }
    };

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private AiringOptionSelectKey(Parcel in) {
        mGuideAiringPath = in.readParcelable(ObjectPath.class.getClassLoader());
        // The unchecked cast relies on the serialized value being the class that writeToParcel
        // stored.
        mOptionSelectVMClass = (Class<? extends AiringOptionSelectVM>) in.readSerializable();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // This key also requires BaseKey's own equality before its fields are compared.
        if (!super.equals(o)) return false;

        AiringOptionSelectKey that = (AiringOptionSelectKey) o;

        // Both the view model class and the path must match, so one airing paired with two view
        // models gives two distinct destinations.
        if (!mOptionSelectVMClass.equals(that.mOptionSelectVMClass)) return false;
        return mGuideAiringPath.equals(that.mGuideAiringPath);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds in the class and then the path, each times 31, on top of BaseKey's hash, matching
        // the fields that equals compares.
        result = 31 * result + mOptionSelectVMClass.hashCode();
        result = 31 * result + mGuideAiringPath.hashCode();
        return result;
    }
}
