/*
 * Declares a typed key-value preference store. It covers presence checks, removal of one key or
 * all keys, JSON object writes with class-typed reads, and string and primitive reads and writes,
 * each read with a default-taking overload. Subscribe methods return RxJava streams per key and
 * type. GlobalPreferences forwards to it, and SharedPreferencesStore implements it over Android
 * shared preferences.
 */
package com.raltania.tablo.model.preferences;

import com.google.gson.JsonElement;

import io.reactivex.rxjava3.core.Observable;

public interface PreferencesStore {

    boolean hasPreferences(String key);

    void removePreference(String key);

    void removeAllPreferences();

    /**
     * Objects go in as a Gson JsonElement and come back out as an instance of the requested class.
     */
    void writeObject(String key, JsonElement json);

    <T> T readObject(String key, Class<T> t);

    <T> T readObject(String key, Class<T> t, T defaultValue);

    void writeString(String key, String value);

    String readString(String key);

    String readString(String key, String defaultValue);

    void writeInt(String key, int value);

    int readInt(String key);

    int readInt(String key, int defaultValue);

    void writeLong(String key, long value);

    long readLong(String key);

    long readLong(String key, long defaultValue);

    void writeFloat(String key, float value);

    float readFloat(String key);

    float readFloat(String key, float defaultValue);

    void writeBoolean(String key, boolean value);

    boolean readBoolean(String key);

    boolean readBoolean(String key, boolean defaultValue);

    /**
     * Each subscribe method pairs with the read of the same type, and its default-taking overload
     * mirrors the default-taking read.
     */
    Observable<String> subscribeString(String key);

    Observable<String> subscribeString(String key, String defaultValue);

    Observable<Integer> subscribeInt(String key);

    Observable<Integer> subscribeInt(String key, int defaultValue);

    Observable<Long> subscribeLong(String key);

    Observable<Long> subscribeLong(String key, long defaultValue);

    Observable<Float> subscribeFloat(String key);

    Observable<Float> subscribeFloat(String key, float defaultValue);

    Observable<Boolean> subscribeBoolean(String key);

    Observable<Boolean> subscribeBoolean(String key, boolean defaultValue);

}
