/*
 * Holds a JSON element together with the APITruthSource, storage or server, it was read from. Both
 * fields are set once in the constructor and only read afterwards.
 */
package com.raltania.tablo.model.api.types;

import com.google.gson.JsonElement;

public final class APITruthJSON {

    private final APITruthSource mTruthSource;

    private final JsonElement mJSON;

    public APITruthJSON(final APITruthSource truthSource, final JsonElement json) {
        mTruthSource = truthSource;
        mJSON = json;
    }

    public APITruthSource getTruthSource() {
        return mTruthSource;
    }

    public JsonElement getJSON() {
        return mJSON;
    }

}
