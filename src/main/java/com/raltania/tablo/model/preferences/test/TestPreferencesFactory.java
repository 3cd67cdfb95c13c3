/*
 * Hands out in-memory TestPreferences stores that all share one Gson instance, either supplied or
 * built with default settings.
 */
package com.raltania.tablo.model.preferences.test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltania.tablo.model.preferences.PreferencesStore;
import com.raltania.tablo.model.preferences.PreferencesStoreFactory;

/**
 * A {@code PreferencesStoreFactory} which produces {@link TestPreferences}.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class TestPreferencesFactory implements PreferencesStoreFactory {

    private final Gson mGson;

    public TestPreferencesFactory(Gson gson) {
        mGson = gson;
    }

    public TestPreferencesFactory() {
        this(new GsonBuilder().create());
    }

    @Override
    public PreferencesStore createStore(String filename) {
        // The filename is ignored and each call returns a new, empty store, so two calls with the
        // same name do not share values.
        return new TestPreferences(mGson);
    }

    @Override
    public PreferencesStore createGlobalStore() {
        // Also a fresh store per call, separate from those made by createStore.
        return new TestPreferences(mGson);
    }

}
