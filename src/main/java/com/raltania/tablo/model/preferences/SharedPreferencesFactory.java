/*
 * Opens Android SharedPreferences files in private mode and wraps each in a new
 * SharedPreferencesStore, using either a caller-given file name or the fixed global name.
 */
package com.raltania.tablo.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesFactory implements PreferencesStoreFactory {

    private static final String TAG = "SharedPreferencesFactor";

    /**
     * File name of the global store; changing it would leave previously saved global preferences
     * behind in the old file.
     */
    private static final String GLOBAL_STORE_NAME = "com.raltania.tablo.model.preferences.GLOBAL_STORE";

    private final Context mContext;

    public SharedPreferencesFactory(Context context) {
        mContext = context;
    }

    @Override
    public PreferencesStore createStore(String name) {
        // MODE_PRIVATE limits the file to this app. Each call makes a new wrapper with its own
        // separate update stream.
        SharedPreferences preferences = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        return new SharedPreferencesStore(preferences);
    }

    @Override
    public PreferencesStore createGlobalStore() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(GLOBAL_STORE_NAME, Context.MODE_PRIVATE);
        return new SharedPreferencesStore(sharedPreferences);
    }

}
