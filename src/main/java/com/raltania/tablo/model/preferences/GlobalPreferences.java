/*
 * Gives the whole app one process-wide preference store reached through a static accessor.
 * initialise builds a SharedPreferencesFactory from the given context, asks it for the global
 * store and keeps the result in a static field, and get hands that instance back. Every
 * PreferencesStore method forwards unchanged to the wrapped store, so reads, writes, removals and
 * subscriptions behave exactly as SharedPreferencesStore does. initialise must run before get is
 * used, because nothing creates the instance lazily.
 */
package com.raltania.tablo.model.preferences;

import android.content.Context;

import com.google.gson.JsonElement;

import io.reactivex.rxjava3.core.Observable;

public final class GlobalPreferences implements PreferencesStore {

    /**
     * Key strings for settings kept in the global store; each is the fully qualified class name
     * plus a suffix, which keeps it apart from short keys written into the same store.
     */
    public static final String UNIQUE_INSTALL_ID = "com.raltania.tablo.model.preferences.GlobalPreferences.UNIQUE_INSTALL_ID";
    public static final String LIVE_TV_DETAILS_ENABLED = "com.raltania.tablo.model.preferences.GlobalPreferences.LIVE_TV_DETAILS_ENABLED";
    public static final String RECENTLY_INTERACTED_CHANNEL_PATH = "com.raltania.tablo.model.preferences.GlobalPreferences.RECENTLY_INTERACTED_CHANNEL_PATH";
    public static final String LAST_SELECTED_MENU_OPTION = "com.raltania.tablo.model.preferences.GlobalPreferences.LAST_SELECTED_MENU_OPTION";
    public static final String HDMI_ANDROID_SETTINGS_ENABLED = "com.raltania.tablo.model.preferences.GlobalPreferences.HDMI_ANDROID_SETTINGS_ENABLED";
    public static final String REMOTE_PLAYBACK_BITRATE = "com.raltania.tablo.model.preferences.GlobalPreferences.REMOTE_PLAYBACK_BITRATE";

    /**
     * Set only by initialise and read without synchronization. It stays null until initialise
     * runs. A second call replaces it with a new wrapper over the same named preferences file, but
     * with its own update stream, so earlier holders stop seeing writes made through the new one.
     */
    private static GlobalPreferences INSTANCE;
    /**
     * The delegate for every call; it is fixed at construction, so the wrapper holds no state of
     * its own.
     */
    private final PreferencesStore mPreferencesStore;

    /**
     * Private so that instances come only from initialise.
     */
    private GlobalPreferences(PreferencesStore preferencesStore) {
        mPreferencesStore = preferencesStore;
    }

    public static void initialise(Context applicationContext) {
        // The factory is used only to open the global store and is dropped once createGlobalStore
        // returns.
        PreferencesStoreFactory factory = new SharedPreferencesFactory(applicationContext);
        PreferencesStore store = factory.createGlobalStore();
        INSTANCE = new GlobalPreferences(store);
    }

    /**
     * Returns null if initialise has not been called yet, so any use of the result before start-up
     * finishes fails with a NullPointerException.
     */
    public static GlobalPreferences get() {
        return INSTANCE;
    }

    @Override
    public boolean hasPreferences(String key) {
        return mPreferencesStore.hasPreferences(key);
    }

    @Override
    public void removePreference(String key) {
        mPreferencesStore.removePreference(key);
    }

    @Override
    public void removeAllPreferences() {
        mPreferencesStore.removeAllPreferences();
    }

    @Override
    public void writeObject(String key, JsonElement json) {
        mPreferencesStore.writeObject(key, json);
    }

    @Override
    public <T> T readObject(String key, Class<T> t) {
        // With the store from initialise, a missing key throws PreferencesStoreException.NotFound
        // and a non-string value throws WrongType; the overload with a default catches only
        // NotFound.
        return mPreferencesStore.readObject(key, t);
    }

    @Override
    public <T> T readObject(String key, Class<T> t, T defaultValue) {
        return mPreferencesStore.readObject(key, t, defaultValue);
    }

    @Override
    public void writeString(String key, String value) {
        mPreferencesStore.writeString(key, value);
    }

    @Override
    public String readString(String key) {
        return mPreferencesStore.readString(key);
    }

    @Override
    public String readString(String key, String defaultValue) {
        return mPreferencesStore.readString(key, defaultValue);
    }

    @Override
    public void writeInt(String key, int value) {
        mPreferencesStore.writeInt(key, value);
    }

    @Override
    public int readInt(String key) {
        return mPreferencesStore.readInt(key);
    }

    @Override
    public int readInt(String key, int defaultValue) {
        return mPreferencesStore.readInt(key, defaultValue);
    }

    @Override public void writeLong(String key, long value) {
        mPreferencesStore.writeLong(key, value);
    }

    @Override
    public long readLong(String key) {
        return mPreferencesStore.readLong(key);
    }

    @Override
    public long readLong(String key, long defaultValue) {
        return mPreferencesStore.readLong(key, defaultValue);
    }

    @Override
    public void writeFloat(String key, float value) {
        mPreferencesStore.writeFloat(key, value);
    }

    @Override
    public float readFloat(String key) {
        return mPreferencesStore.readFloat(key);
    }

    @Override
    public float readFloat(String key, float defaultValue) {
        return mPreferencesStore.readFloat(key, defaultValue);
    }

    @Override
    public void writeBoolean(String key, boolean value) {
        mPreferencesStore.writeBoolean(key, value);
    }

    @Override
    public boolean readBoolean(String key) {
        // With the store from initialise, the overloads without a default throw NotFound for a
        // missing key instead of returning a zero or false value.
        return mPreferencesStore.readBoolean(key);
    }

    @Override
    public boolean readBoolean(String key, boolean defaultValue) {
        return mPreferencesStore.readBoolean(key, defaultValue);
    }

    @Override
    public Observable<String> subscribeString(String key) {
        // Subscriptions only see writes made through the same wrapped store instance, not direct
        // edits to the file or writes through another store over it.
        return mPreferencesStore.subscribeString(key);
    }

    @Override
    public Observable<String> subscribeString(String key, String defaultValue) {
        return mPreferencesStore.subscribeString(key, defaultValue);
    }

    @Override
    public Observable<Integer> subscribeInt(String key) {
        return mPreferencesStore.subscribeInt(key);
    }

    @Override
    public Observable<Integer> subscribeInt(String key, int defaultValue) {
        return mPreferencesStore.subscribeInt(key, defaultValue);
    }

    @Override
    public Observable<Long> subscribeLong(String key) {
        return mPreferencesStore.subscribeLong(key);
    }

    @Override
    public Observable<Long> subscribeLong(String key, long defaultValue) {
        return mPreferencesStore.subscribeLong(key, defaultValue);
    }

    @Override
    public Observable<Float> subscribeFloat(String key) {
        return mPreferencesStore.subscribeFloat(key);
    }

    @Override
    public Observable<Float> subscribeFloat(String key, float defaultValue) {
        return mPreferencesStore.subscribeFloat(key, defaultValue);
    }

    @Override
    public Observable<Boolean> subscribeBoolean(String key) {
        return mPreferencesStore.subscribeBoolean(key);
    }

    @Override
    public Observable<Boolean> subscribeBoolean(String key, boolean defaultValue) {
        // Like the other subscribe methods, the stream starts with the current or default value
        // and then follows later writes to the key.
        return mPreferencesStore.subscribeBoolean(key, defaultValue);
    }

}
