/*
 * Immutable record of one change to an API path: either a new JSON value or a deletion. Instances
 * come only from the two static factories, so a VALUE event always carries a present value and a
 * DELETE event never does. APIDispatcher.dispatch reads the type to sort a batch into values and
 * deletes.
 */
package com.raltania.tablo.model.api.internal.dispatch;

import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.raltania.tablo.model.api.types.APIPath;

public final class APIDispatchEvent {
    private final Type mType;
    private final APIPath mPath;
    private final Optional<JsonElement> mValue;

    private APIDispatchEvent(
            Type type,
            APIPath path,
            Optional<JsonElement> value
    ) {
        mType = type;
        mPath = path;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public APIPath getPath() {
        return mPath;
    }

    public Optional<JsonElement> getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // Deletion events carry no value, so the value part is left out of the string.
        String value = mValue.isPresent() ? ", value=" + mValue.get() : "";
        return "APIDispatchEvent(" + mType + ", " + mPath + value + ")";
    }

    public static final APIDispatchEvent value(
            APIPath path,
            JsonElement value
    ) {
        return new APIDispatchEvent(Type.VALUE, path, Optional.of(value));
    }

    public static final APIDispatchEvent delete(
            APIPath path
    ) {
        return new APIDispatchEvent(Type.DELETE, path, Optional.absent());
    }

    public enum Type {
        VALUE,
        DELETE
    }
}
