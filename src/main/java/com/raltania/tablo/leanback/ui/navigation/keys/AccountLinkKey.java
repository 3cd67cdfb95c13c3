/*
 * Navigation key for the account-link screen. createFragment builds a fresh AccountLinkFragment
 * each call. The key has no fields, so it writes nothing to a parcel, and every instance is equal
 * under BaseKey's tag comparison.
 */
package com.raltania.tablo.leanback.ui.navigation.keys;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.accountlink.AccountLinkFragment;

public final class AccountLinkKey extends BaseKey {
    public static AccountLinkKey create(){
        return new AccountLinkKey();
    }

    private AccountLinkKey() {

    }

    @Override
    public Fragment createFragment() {
        return new AccountLinkFragment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No-op
    }

    // Leanback Parcelable
    public static final Parcelable.Creator<AccountLinkKey> CREATOR = new Parcelable.Creator<AccountLinkKey>() {
        public AccountLinkKey createFromParcel(Parcel in) {
            return new AccountLinkKey(in);
        }

        public AccountLinkKey[] newArray(int size) {
            return new AccountLinkKey[size];
        }
    };

    /**
     * Reads nothing, matching the empty writeToParcel, so the CREATOR rebuilds the key from the
     * class alone.
     */
    private AccountLinkKey(Parcel in) {

    }
}
