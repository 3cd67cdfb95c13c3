/*
 * Two-state flag telling whether API data is stale or the truth, with one predicate per state.
 */
package com.raltania.tablo.model.api.types;

public enum APIStatus {

    STALE,
    TRUTH;

    public boolean isStale() {
        return this == STALE;
    }

    public boolean isTruth() {
        return this == TRUTH;
    }

}
