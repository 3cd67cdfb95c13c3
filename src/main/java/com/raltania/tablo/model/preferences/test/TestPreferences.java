/*
 * Keeps preferences in a HashMap guarded by one lock and publishes each change to a
 * PublishSubject, so callers can watch keys as Rx streams. Writes store the boxed value (objects
 * as Gson-produced JSON text) and then emit an Update; removals emit a Delete, with a null key
 * standing for clear-all. Typed reads look the key up and throw NotFound or WrongType, and the
 * overloads that take a default turn only NotFound into that default. Each subscribe method reads
 * the current value when subscribed and then follows the update stream filtered to that key.
 */
package com.raltania.tablo.model.preferences.test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.raltania.tablo.model.preferences.PreferencesStore;
import com.raltania.tablo.model.preferences.exceptions.PreferencesStoreException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory implementation of {@link PreferencesStore} provided for testing.
 */
public class TestPreferences implements PreferencesStore {

    /**
     * Guards mPreferences and the order of emissions: every map access and every onNext happens
     * while holding it, so observers see updates in the order the map changed, and their callbacks
     * run on the writing thread with the lock still held. Java monitors are reentrant, so the
     * default-value overloads can call the throwing reads inside their own synchronized block.
     */
    private final Object LOCK = new Object();

    /**
     * Serializes objects in writeObject and parses them back in readObject; the no-arg constructor
     * builds one with default GsonBuilder settings.
     */
    private final Gson mGson;

    /**
     * Values are kept boxed exactly as written, and reads check the exact runtime class with no
     * numeric conversion: writeLong("k", 5L) followed by readInt("k") throws WrongType.
     */
    private final Map<String, Object> mPreferences = new HashMap<>();

    /**
     * Has no replay, so a subscriber only sees events emitted after it subscribes; the subscribe
     * methods cover this by reading the current value first.
     */
    private final PublishSubject<UpdatedValue> mUpdates;

    public TestPreferences() {
        mGson    = new GsonBuilder().create();
        mUpdates = PublishSubject.create();
    }

    public TestPreferences(Gson gson) {
        mGson    = gson;
        mUpdates = PublishSubject.create();
    }

    @Override
    public boolean hasPreferences(String key) {
        synchronized (LOCK) {
            // Also true for a key written with a null string, although readString reports such a
            // key as NotFound.
            return mPreferences.containsKey(key);
        }
    }

    @Override
    public void removePreference(String key) {
        synchronized (LOCK) {
            // Removing an absent key emits no Delete, so no subscription on that key is ended.
            if (mPreferences.containsKey(key)) {
                mPreferences.remove(key);
                mUpdates.onNext(new UpdatedValue.Delete(key));
            }
        }
    }

    @Override
    public void removeAllPreferences() {
        synchronized (LOCK) {
            mPreferences.clear();
            // Emitted even when the map was already empty; the null key passes every observer's
            // filter, so every live subscription ends with NotFound.
            mUpdates.onNext(new UpdatedValue.Delete(null));
        }
    }

    @Override
    public void writeObject(String key, JsonElement obj) {
        synchronized (LOCK) {
            // Stored as its JSON string, so readObject on this key can parse it back.
            String json = mGson.toJson(obj);
            mPreferences.put(key, json);
            // Observers receive the JSON text, so subscribeString on this key sees the same string
            // that readString returns.
            mUpdates.onNext(new UpdatedValue.Update(key, json));
        }
    }

    @Override
    public <T> T readObject(String key, Class<T> type) throws PreferencesStoreException.NotFound {
        synchronized (LOCK) {
            // Only a value stored as a string can be parsed; any other stored type throws
            // WrongType.
            String raw = readString(key);
            return mGson.fromJson(raw, type);
        }
    }

    @Override
    public <T> T readObject(String key, Class<T> type, T defaultValue) {
        synchronized (LOCK) {
            try {
                // Only NotFound becomes the default; a key holding a non-string value still throws
                // WrongType, and Gson's parse exception for malformed text still propagates.
                String raw = readString(key);
                return mGson.fromJson(raw, type);
            } catch (PreferencesStoreException.NotFound e) {
                return defaultValue;
            }
        }
    }

    @Override
    public void writeString(String key, String value) {
        synchronized (LOCK) {
            mPreferences.put(key, value);
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public String readString(String key) throws PreferencesStoreException.NotFound {
        synchronized (LOCK) {
            Object value = mPreferences.get(key);
            // Both an absent key and a key written with writeString(key, null) land here, since
            // HashMap.get returns null for either.
            if (value == null) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            } else if (value instanceof String) {
                return (String) value;
            } else {
                throw new PreferencesStoreException.WrongType("Cannot cast " + value.getClass() + " -> String");
            }
        }
    }

    @Override
    public String readString(String key, String defaultValue) {
        synchronized (LOCK) {
            try {
                return readString(key);
            } catch (PreferencesStoreException.NotFound noSavedValue) {
                return defaultValue;
            }
        }
    }

    @Override
    public void writeInt(String key, int value) {
        synchronized (LOCK) {
            mPreferences.put(key, value);
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public int readInt(String key) throws PreferencesStoreException.NotFound {
        synchronized (LOCK) {
            // The later null check still matters because writeString can put a null under the same
            // key, which passes containsKey.
            if (!mPreferences.containsKey(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }

            Object value = mPreferences.get(key);
            if (value == null) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            } else if (value instanceof Integer) {
                return (Integer) value;
            } else {
                throw new PreferencesStoreException.WrongType("Cannot cast " + value.getClass() + " -> Integer");
            }
        }
    }

    @Override
    public int readInt(String key, int defaultValue) {
        synchronized (LOCK) {
            try {
                // Only NotFound maps to defaultValue; a key holding a Long, Float, Boolean or
                // String still throws WrongType.
                return readInt(key);
            } catch (PreferencesStoreException.NotFound noSavedValue) {
                return defaultValue;
            }
        }
    }

    @Override
    public void writeLong(String key, long value) {
        synchronized (LOCK) {
            mPreferences.put(key, value);
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public long readLong(String key) {
        synchronized (LOCK) {
            if (!mPreferences.containsKey(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }

            Object value = mPreferences.get(key);
            if (value == null) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            } else if (value instanceof Long) {
                return (Long) value;
            } else {
                throw new PreferencesStoreException.WrongType("Cannot cast " + value.getClass() + " -> Long");
            }
        }
    }

    @Override
    public long readLong(String key, long defaultValue) {
        synchronized (LOCK) {
            try {
                return readLong(key);
            } catch (PreferencesStoreException.NotFound noSavedValue) {
                return defaultValue;
            }
        }
    }

    @Override
    public void writeFloat(String key, float value) {
        synchronized (LOCK) {
            mPreferences.put(key, value);
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public float readFloat(String key) {
        synchronized (LOCK) {
            if (!mPreferences.containsKey(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }

            Object value = mPreferences.get(key);
            if (value == null) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            } else if (value instanceof Float) {
                return (Float) value;
            } else {
                throw new PreferencesStoreException.WrongType("Cannot cast " + value.getClass() + " -> Float");
            }
        }
    }

    @Override
    public float readFloat(String key, float defaultValue) {
        synchronized (LOCK) {
            try {
                return readFloat(key);
            } catch (PreferencesStoreException.NotFound noSavedValue) {
                return defaultValue;
            }
        }
    }

    @Override
    public void writeBoolean(String key, boolean value) {
        synchronized (LOCK) {
            mPreferences.put(key, value);
            mUpdates.onNext(new UpdatedValue.Update(key, value));
        }
    }

    @Override
    public boolean readBoolean(String key) {
        synchronized (LOCK) {
            if (!mPreferences.containsKey(key)) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            }

            Object value = mPreferences.get(key);
            if (value == null) {
                throw new PreferencesStoreException.NotFound("No value found for key: '" + key + "'");
            } else if (value instanceof Boolean) {
                return (Boolean) value;
            } else {
                throw new PreferencesStoreException.WrongType("Cannot cast " + value.getClass() + " -> Boolean");
            }
        }
    }

    @Override
    public boolean readBoolean(String key, boolean defaultValue) {
        synchronized (LOCK) {
            try {
                return readBoolean(key);
            } catch (PreferencesStoreException.NotFound noSavedValue) {
                return defaultValue;
            }
        }
    }

    @Override
    public Observable<String> subscribeString(String key) {
        // defer moves the read to subscription time, so each subscriber starts from the value
        // current then. Without a default, an absent key makes the supplier throw and the
        // subscriber gets NotFound as onError at once; concatWith subscribes to updates only after
        // the first value is emitted.
        return Observable.defer(() -> Observable.just(readString(key)).concatWith(observeString(key)));
    }

    @Override
    public Observable<String> subscribeString(String key, String defaultValue) {
        // With a default, an absent key starts the stream with defaultValue instead of an error,
        // but a later removal still ends it with NotFound.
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
    public String toString() {
        synchronized (LOCK) {
            // Uses HashMap.toString, giving for example TestPreferences({volume=5}).
            return "TestPreferences(" + mPreferences + ")";
        }
    }

    /**
     * These typed helpers only fix T for observePreference; they add no runtime type check.
     */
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

    @SuppressWarnings("unchecked")
    private <T> Observable<T> observePreference(final String key, final Class<T> type) {
        // A null key means all preferences were removed.
        return mUpdates.filter(value -> {
            String updatedKey = value.getKey();

            // The null check comes first so a clear-all event never calls equals on a null key;
            // other events need an exact match.
            return (updatedKey == null) || updatedKey.equals(key);
        }).switchMap(value -> {
            if (value.isDelete()) {
                // A Delete ends the subscription with NotFound, even for subscribe calls that were
                // given a default.
                return Observable.error(new PreferencesStoreException.NotFound("Preference deleted: '" + key + "'"));
            } else {
                // Update and Delete are the only subclasses, so an event that is not a Delete is
                // an Update here.
                UpdatedValue.Update update = value.cast();
                // A null written via writeString emits nothing, so subscribers keep their last
                // value while readString now throws NotFound.
                if (update.getValue() == null) {
                    return Observable.empty();
                } else {
                    // The cast is unchecked under erasure: whatever object was written under the
                    // key is passed on as is, and a type mismatch surfaces only where the
                    // subscriber uses the value.
                    return Observable.just((T) update.getValue());
                }
            }
        });
    }

    /**
     * Event type pushed through mUpdates; the private constructor limits subclasses to those
     * nested in TestPreferences, and a null key stands for every key.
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
            return (this instanceof Update);
        }

        public boolean isDelete() {
            return (this instanceof Delete);
        }

        @SuppressWarnings("unchecked")
        public <Subtype extends UpdatedValue> Subtype cast() {
            return ((Subtype) this);
        }

        private static final class Update extends UpdatedValue {

            /**
             * The boxed value or JSON string that was written; it is null only when writeString
             * was given null.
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
