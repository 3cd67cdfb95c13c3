/*
 * Base for account service entries, holding the selected and active flags and an optional typed
 * details value. Subclass deserializers call parseJson first; it reads the two flags, rejects an
 * active service that is not selected, and returns the raw details element for the subclass to
 * parse further. Equality and hashing cover the flags and the details, and equals also requires
 * the same concrete class.
 */
package com.raltania.tablo.model.objects.account.services;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltania.tablo.model.api.APIParser;

public abstract class ServiceInfo<DetailsType> {

    private final boolean mSelected;
    private final boolean mActive;
    private final Optional<DetailsType> mDetails;

    protected ServiceInfo(boolean selected, boolean active) {
        // Passes null details, which the main constructor turns into an absent Optional.
        this(selected, active, null);
    }

    protected ServiceInfo(boolean selected, boolean active, DetailsType details) {
        mSelected = selected;
        mActive = active;
        // fromNullable ensures mDetails itself is never null, so equals and hashCode can call it
        // directly.
        mDetails = Optional.fromNullable(details);
    }

    public boolean isSelected() {
        return mSelected;
    }

    public boolean isActive() {
        return mActive;
    }

    public Optional<DetailsType> getDetails() {
        return mDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceInfo that = (ServiceInfo) o;

        if (mSelected != that.mSelected) return false;
        if (mActive != that.mActive) return false;
        return mDetails.equals(that.mDetails);

    }

    @Override
    public int hashCode() {
        int result = (mSelected ? 1 : 0);
        result = 31 * result + (mActive ? 1 : 0);
        result = 31 * result + mDetails.hashCode();
        return result;
    }

    protected static AccountServiceJson parseJson(JsonDeserializationContext context,
                                                  String serviceJsonKey,
                                                  JsonObject json) {
        boolean selected =
                APIParser.deserializeV1(context, json.get("selected"), Boolean.class);
        boolean active =
                APIParser.deserializeV1(context, json.get("active"), Boolean.class);
        // Not checked here; it may be null when the key is missing, and each subclass decides
        // whether to read it.
        JsonElement detailsElement = json.get("details");

        // Of the four flag combinations, only active without selected is rejected; selected true
        // with active false passes.
        if (active && !selected) {
            throw new IllegalStateException(
                    "Service '" + serviceJsonKey + "' is active, but not selected. This is an API error.");
        }

        return new AccountServiceJson(selected, active, detailsElement);
    }

    protected static final class AccountServiceJson {

        public boolean selected;
        public boolean active;
        public JsonElement details;

        public AccountServiceJson(boolean selected,
                                  boolean active,
                                  JsonElement details) {
            this.selected = selected;
            this.active = active;
            this.details = details;
        }
    }
}
