/*
 * Names where API data came from, local storage or the server, with one predicate per value.
 */
package com.raltania.tablo.model.api.types;

public enum APITruthSource {

    STORAGE,
    SERVER;

    public boolean isStorage() {
        return this == STORAGE;
    }

    public boolean isServer() {
        return this == SERVER;
    }

}
