/*
 * Immutable record of the address fields a Locator returns: admin area, postal code, country name,
 * locality and country code. The values are copied from an Android Address or given directly, and
 * only getters follow.
 */
package com.raltania.tablo.viewmodel.editlocation;

import android.location.Address;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ResolvedAddress {
    @Nullable private final String mAdminArea;
    @NonNull  private final String mPostalCode;
    @Nullable private final String mCountryName;
    @Nullable private final String mLocality;
    @NonNull  private final String mCountryCode;

    public ResolvedAddress(@NonNull final Address address) {
        mAdminArea = address.getAdminArea();
        // Each value is copied exactly as Address returns it, with no null check or trimming.
        mPostalCode = address.getPostalCode();
        mCountryName= address.getCountryName();
        mLocality = address.getLocality();
        mCountryCode = address.getCountryCode();
    }

    public ResolvedAddress(@Nullable final String adminArea, @NonNull final String postalCode, @Nullable final String countryName, @Nullable final String locality, @NonNull final String countryCode) {
        mAdminArea = adminArea;
        mPostalCode = postalCode;
        mCountryName = countryName;
        mLocality = locality;
        mCountryCode = countryCode;
    }

    /**
     * Postal-code-only form. The other four fields become empty strings rather than null.
     */
    public ResolvedAddress(@NonNull String postalCode) {
        mAdminArea = "";
        mPostalCode = postalCode;
        mCountryName= "";
        mLocality = "";
        mCountryCode = "";
    }

    @NonNull
    public String getPostalCode() {
        return mPostalCode;
    }

    @Nullable
    public String getCountryName() {
        return mCountryName;
    }

    @Nullable
    public String getAdminArea() {
        return mAdminArea;
    }

    @Nullable
    public String getLocality() {
        return mLocality;
    }

    @NonNull
    public String getCountryCode() {
        return mCountryCode;
    }
}
