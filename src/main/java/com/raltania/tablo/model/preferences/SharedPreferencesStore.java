/*
 * Implements the preference store on one SharedPreferences instance, with Gson for objects and an
 * in-memory PublishSubject that announces each write and removal made through this instance.
 * Writes put the value with apply and then push an Update or Delete event while still holding
 * LOCK. Reads take the same lock and turn a missing key into PreferencesStoreException.NotFound
 * and a value of another type into WrongType; default-taking reads catch only NotFound. Subscribe
 * methods read the current value on subscription and then follow the event stream filtered to that
 * key.
 */
package com.raltania.tablo.model.preferences;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.raltania.tablo.model.preferences.exceptions.PreferencesStoreException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class SharedPreferencesStore implements PreferencesStore {

    /**
     * Guards every read, write and event emission. It is a plain monitor, so nested calls such as
     * readObject into readString re-enter it on the same thread.
     */
    private final Object LOCK = new Object();
    private final SharedPreferences mPreferences;
    private final Gson mGson;
    /**
     * A hot stream of changes with no replay: a subscriber sees only events emitted after it
     * subscribed. Because onNext runs inside LOCK, observers that don't switch threads run on the
     * writing thread while the lock is held.
     */
    private final PublishSubject<UpdatedValue> mUpdates;

    public SharedPreferencesStore(SharedPreferences sharedPreferences) {
        mPreferences = sharedPreferences;
        mGson = new GsonBuilder().create();
        mUpdates = PublishSubject.create();
    }

    /**
     * Lets the caller supply a configured Gson for object reads; the other constructor uses a
     * default Gson.
     */
    public SharedPreferencesStore(SharedPreferences sharedPreferences, Gson gson) {
        mPreferences = sharedPreferences;
        mGson = gson;
        mUpdates = PublishSubject.create();
    }

    @Override
    public void removePreference(String key) {
        synchronized (LOCK) {
            // A missing key returns early with no Delete event, so subscribers are not told about
            // removals that changed nothing.
            if (!mPreferences.contains(key)) {
                return;
            }
            mPreferences.edit().remove(key).apply();
            mUpdates.onNext(new UpdatedValue.Delete(key));
        }
    }

    @Override
    public void removeAllPreferences() {
        synchronized (LOCK) {
            mPreferences.edit().clear().apply();
            // A null key marks a clear-all; the filter in observePreference lets it through for
            // every key.
            mUpdates.onNext(new UpdatedValue.Delete(null));
        }
    }

    @Override
    public void writeObject(String key, JsonElement json) {
        synchronized (LOCK) {
            // Stored as JSON text, so both readObject and readString read it back. The event
            // carries the JsonElement itself, not the text.
            mPreferences.edit().putString(key, json.toString()).apply();
            mUpdates.onNext(new UpdatedValue.Update(key, json));
        }
    }

    @Override
    public <T> T readObject(String key, Class<T> t) {
        synchronized (LOCK) {
            // readString supplies the errors: NotFound for a missing key and WrongType for a
            // non-string value. Gson parse errors propagate unchanged.
            String json = readString(key);
            return mGson.fromJson(json, t);
        }
    }

    @Override
    public <T> T readObject(String key, Class<T> t, T defaultValue) {
        synchronized (LOCK) {
            try {
                String json = readString(key);
                return mGson.fromJson(json, t);
            } catch (PreferencesStoreException.NotFound e) {
                return defaultValue;
            }
        }
    }

    @Override
    public void writeString(String key, String value) {
        synchronized (LOCK) {
            mPreferences.edit().putString(key, value).apply();
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public String readString(String key) {
        String value;
        synchronized (LOCK) {
            try {
                // A null result means the key is absent, since SharedPreferences removes a key
                // written with a null string instead of storing it. This makes the null default
                // the only presence test needed.
                value = mPreferences.getString(key, null);
                if (value == null) {
                    throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
                }
            } catch (ClassCastException e) {
                throw new PreferencesStoreException.WrongType();
            }
        }
        return value;
    }

    @Override
    public String readString(String key, String defaultValue) {
        // No lock is taken here; readString takes it.
        try {
            return readString(key);
        } catch (PreferencesStoreException.NotFound e) {
            return defaultValue;
        }
    }

    @Override
    public void writeInt(String key, int value) {
        synchronized (LOCK) {
            mPreferences.edit().putInt(key, value).apply();
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public int readInt(String key) {
        synchronized (LOCK) {
            // The contains check must come first because getInt's default cannot be told apart
            // from a stored value. Without it, a missing key and a stored 0 would both return 0.
            if (!mPreferences.contains(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }
            try {
                return mPreferences.getInt(key, 0);
            } catch (ClassCastException e) {
                throw new PreferencesStoreException.WrongType();
            }
        }
    }

    @Override
    public int readInt(String key, int defaultValue) {
        try {
            return readInt(key);
        } catch (PreferencesStoreException.NotFound e) {
            return defaultValue;
        }
    }

    @Override
    public void writeLong(String key, long value) {
        synchronized (LOCK) {
            mPreferences.edit().putLong(key, value).apply();
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public long readLong(String key) {
        synchronized (LOCK) {
            if (!mPreferences.contains(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }
            try {
                return mPreferences.getLong(key, 0L);
            } catch (ClassCastException e) {
                throw new PreferencesStoreException.WrongType();
            }
        }
    }

    @Override
    public long readLong(String key, long defaultValue) {
        try {
            return readLong(key);
        } catch (PreferencesStoreException.NotFound e) {
            return defaultValue;
        }
    }

    @Override
    public void writeFloat(String key, float value) {
        synchronized (LOCK) {
            mPreferences.edit().putFloat(key, value).apply();
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public float readFloat(String key) {
        synchronized (LOCK) {
            if (!mPreferences.contains(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }
            try {
                // NaN is never returned as a default, because the contains check above has already
                // rejected missing keys.
                return mPreferences.getFloat(key, Float.NaN);
            } catch (ClassCastException e) {
                throw new PreferencesStoreException.WrongType();
            }
        }
    }

    @Override
    public float readFloat(String key, float defaultValue) {
        try {
            return readFloat(key);
        } catch (PreferencesStoreException.NotFound e) {
            return defaultValue;
        }
    }

    @Override
    public void writeBoolean(String key, boolean value) {
        synchronized (LOCK) {
            mPreferences.edit().putBoolean(key, value).apply();
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public boolean readBoolean(String key) {
        synchronized (LOCK) {
            if (!mPreferences.contains(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }
            try {
                return mPreferences.getBoolean(key, false);
            } catch (ClassCastException e) {
                throw new PreferencesStoreException.WrongType();
            }
        }
    }

    @Override
    public boolean readBoolean(String key, boolean defaultValue) {
        try {
            return readBoolean(key);
        } catch (PreferencesStoreException.NotFound e) {
            return defaultValue;
        }
    }

    @Override
    public Observable<String> subscribeString(String key) {
        // defer runs the read on each subscription, not when this method is called. A thrown
        // NotFound becomes onError instead of escaping to the caller. The current value is emitted
        // first, and concatWith subscribes to the update stream only after that. Nothing completes
        // mUpdates, so the stream does not complete by itself.
        return Observable.defer(() -> Observable.just(readString(key)).concatWith(observeString(key)));
    }

    @Override
    public Observable<String> subscribeString(String key, String defaultValue) {
        // A missing key emits the default first. For example, subscribeString(k, "x") on an empty
        // store emits "x", then the value of each later writeString(k, ...).
        return Observable.defer(() -> Observable.just(readString(key, defaultValue)).concatWith(observeString(key)));
    }

    @Override
    public Observable<Integer> subscribeInt(String key) {
        return Observable.defer(() -> Observable.just(readInt(key)).concatWith(observeInt(key)));
    }

    @Override
    public Observable<Integer> subscribeInt(String key, int defaultValue) {
        return Observable.defer(() -> Observable.just(readInt(key, defaultValue)).concatWith(observeInt(key)));
    }

    @Override
    public Observable<Long> subscribeLong(String key) {
        return Observable.defer(() -> Observable.just(readLong(key)).concatWith(observeLong(key)));
    }

    @Override
    public Observable<Long> subscribeLong(String key, long defaultValue) {
        return Observable.defer(() -> Observable.just(readLong(key, defaultValue)).concatWith(observeLong(key)));
    }

    @Override
    public Observable<Float> subscribeFloat(String key) {
        return Observable.defer(() -> Observable.just(readFloat(key)).concatWith(observeFloat(key)));
    }

    @Override
    public Observable<Float> subscribeFloat(String key, float defaultValue) {
        return Observable.defer(() -> Observable.just(readFloat(key, defaultValue)).concatWith(observeFloat(key)));
    }

    @Override
    public Observable<Boolean> subscribeBoolean(String key) {
        return Observable.defer(() -> Observable.just(readBoolean(key)).concatWith(observeBoolean(key)));
    }

    @Override
    public Observable<Boolean> subscribeBoolean(String key, boolean defaultValue) {
        return Observable.defer(() -> Observable.just(readBoolean(key, defaultValue)).concatWith(observeBoolean(key)));
    }

    @Override
    public boolean hasPreferences(String key) {
        synchronized (LOCK) {
            return mPreferences.contains(key);
        }
    }

    private Observable<String> observeString(String key) {
        return observePreference(key, String.class);
    }

    private Observable<Integer> observeInt(String key) {
        return observePreference(key, Integer.class);
    }

    private Observable<Boolean> observeBoolean(String key) {
        return observePreference(key, Boolean.class);
    }

    private Observable<Float> observeFloat(String key) {
        return observePreference(key, Float.class);
    }

    private Observable<Long> observeLong(String key) {
        return observePreference(key, Long.class);
    }

    private <T> Observable<T> observePreference(String key, Class<T> t) {
        return observePreference(key, t, false);
    }

    /**
     * deleteAsError decides how a removal surfaces: as a NotFound error that ends the stream, or
     * as nothing. Every observe helper above passes false through the two-argument overload. The
     * Class argument only fixes T for the caller.
     */
    private <T> Observable<T> observePreference(String key, Class<T> t, boolean deleteAsError) {
        // Keeps events for this key plus clear-all events, whose key is null. The null check must
        // come first, since calling equals on a null key would throw.
        return mUpdates
                .filter(value -> value.getKey() == null || value.getKey().equals(key))
                .switchMap(value -> {
                    if (value.isDelete()) {
                        if (deleteAsError) {
                            return Observable.error(new PreferencesStoreException.NotFound("Preference deleted: '" + key + "'"));
                        } else {
                            return Observable.empty();
                        }
                    }

                    UpdatedValue.Update update = value.cast();

                    // Preference deleted, where the value is null
                    if (update.getValue() == null) {
                        return Observable.empty();
                    }

                    // Unchecked cast of the value stored by the write. For example, writeInt(k, 5)
                    // emits Update(k, Integer 5), and subscribeInt(k) receives 5.
                    return Observable.just((T) update.getValue());
                });
    }

    /**
     * Mechanism for passing both updates and deletes throughout the shared preferences events
     *
     * Note: a null key here indicates all preferences have been deleted.
     */
    private static abstract class UpdatedValue {
        private String mKey;

        private UpdatedValue(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        public boolean isUpdate() {
            return this instanceof Update;
        }

        public boolean isDelete() {
            return this instanceof Delete;
        }

        /**
         * Unchecked: the subtype comes from the assignment target. observePreference checks
         * isDelete before casting to Update; a cast to the wrong subtype fails with
         * ClassCastException at the assignment.
         */
        public <Subtype extends UpdatedValue> Subtype cast() {
            return (Subtype) this;
        }

        private static final class Update extends UpdatedValue {
            /**
             * The value as written: a JsonElement from writeObject, a boxed number or boolean, or
             * a String that may be null.
             */
            private final Object mValue;

            public Update(String key, Object value) {
                super(key);
                mValue = value;
            }

            public Object getValue() {
                return mValue;
            }
        }

        private static final class Delete extends UpdatedValue {
            public Delete(String key) {
                super(key);
            }
        }

    }

}
