/*
 * Creates preference stores, either by name or as one shared global store.
 */
package com.raltania.tablo.model.preferences;

public interface PreferencesStoreFactory {

    PreferencesStore createStore(String name);

    PreferencesStore createGlobalStore();

}
