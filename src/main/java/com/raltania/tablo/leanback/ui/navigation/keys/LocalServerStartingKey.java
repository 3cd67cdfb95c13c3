/*
 * Navigation key that shows LoadingFragmentLeanback with a message. The message is its only state
 * and is written to and read back from a parcel as a single string.
 */
package com.raltania.tablo.leanback.ui.navigation.keys;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;

public final class LocalServerStartingKey extends BaseKey {

    public static LocalServerStartingKey create(String message) {
        return new LocalServerStartingKey(message);
    }

    /**
     * The message is not part of the fragment tag. Two keys with different messages therefore
     * share the tag "LocalServerStartingKey()" and are equal under BaseKey.
     */
    private String mLoadingMessage;

    private LocalServerStartingKey(String loadingMessage) {
        mLoadingMessage = loadingMessage;
    }

    @Override
    public Fragment createFragment() {
        return LoadingFragmentLeanback.create(mLoadingMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLoadingMessage);
    }

//Leanback Parcelable
    public static final Parcelable.Creator<LocalServerStartingKey> CREATOR = new Parcelable.Creator<LocalServerStartingKey>() {
        public LocalServerStartingKey createFromParcel(Parcel in) {
            return new LocalServerStartingKey(in);

        }

        public LocalServerStartingKey[] newArray(int size) {
            return new LocalServerStartingKey[size];
        }
    };

    /**
     * Reads the one string that writeToParcel wrote and passes it to the message constructor.
     */
    private LocalServerStartingKey(Parcel in) {
        this(in.readString());
    }
}
