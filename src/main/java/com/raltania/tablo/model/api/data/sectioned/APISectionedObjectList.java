/*
 * Holds a sectioned list's path together with its parsed sections and builds it from JSON. Both
 * static deserialize methods reject a null path and hand the JSON to APIParser with the
 * section-list Type carried by a KeyType constant. They then wrap the result with that constant's
 * key class. KeyType's private constructor limits key kinds to its four constants, and each
 * constant pairs a key class with a generic list type built by TypeToken.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPath;

import java.lang.reflect.Type;
import java.util.List;

public final class APISectionedObjectList<Key extends APISectionKey>
        extends APISectionedList<Key> {

    private final List<APIObjectListSection<Key>> mSections;

    public APISectionedObjectList(
            SectionedListPath path,
            Class<Key> keyClass,
            List<APIObjectListSection<Key>> sections) {
        super(path, keyClass);
        mSections = sections;
    }

    @Override
    public List<APIObjectListSection<Key>> getSections() {
        return mSections;
    }

    @Override
    public int hashCode() {
        // Combines the path and the sections, the same fields that equals compares.
        return HashUtil.combine(getPath().hashCode(), getSections().hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof APISectionedObjectList)) {
            return false;
        }
        APISectionedObjectList<?> list = (APISectionedObjectList<?>) o;
        // The key class is not compared, so two lists match on path and section contents alone.
        return this.getPath().equals(list.getPath()) &&
               this.getSections().equals(list.getSections());
    }

    public static <Key extends APISectionKey> APISectionedObjectList<Key> deserialize(
            SectionedListPath path,
            KeyType<Key> keyType,
            String json) {
        // The path is checked before any parsing, since hashCode and equals call methods on it and
        // would fail later on null.
        if (path == null) {
            throw new IllegalArgumentException("Path must not be null.");
        }
        // keyType supplies the full generic list Type, which erasure would otherwise hide from the
        // parser, so each element is read as an APIObjectListSection of the matching key type.
        List<APIObjectListSection<Key>> sections =
                APIParser.fromJson(json, keyType.getSectionListType());
        // The key Class comes from the same KeyType, so the list's key class and its sections' key
        // type agree.
        return new APISectionedObjectList<>(path, keyType.getKeyClass(), sections);
    }

    public static <Key extends APISectionKey> APISectionedObjectList<Key> deserialize(
            SectionedListPath path,
            KeyType<Key> keyType,
            JsonElement json) {
        if (path == null) {
            throw new IllegalArgumentException("Path must not be null.");
        }
        // Same steps as the String overload, for JSON already parsed into a tree.
        List<APIObjectListSection<Key>> sections =
                APIParser.fromJson(json, keyType.getSectionListType());
        return new APISectionedObjectList<>(path, keyType.getKeyClass(), sections);
    }

    /**
     * List key types supported by the Tablo.
     */
    public static final class KeyType<Key extends APISectionKey> {

        /**
         * ListSectionKeys are of type String.
         */
        public static final KeyType<StringAPISectionKey> STRING =
                new KeyType<>(
                        StringAPISectionKey.class,
                        new TypeToken<List<APIObjectListSection<StringAPISectionKey>>>(){}.getType());

        /**
         * ListSectionKeys are of type Integer.
         */
        public static final KeyType<IntegerAPISectionKey> INTEGER =
                new KeyType<>(
                        IntegerAPISectionKey.class,
                        new TypeToken<List<APIObjectListSection<IntegerAPISectionKey>>>(){}.getType());

        /**
         * ListSectionKeys are of type ObjectPath.
         */
        public static final KeyType<ObjectPathAPISectionKey> OBJECT_PATH =
                new KeyType<>(
                        ObjectPathAPISectionKey.class,
                        new TypeToken<List<APIObjectListSection<ObjectPathAPISectionKey>>>(){}.getType());

        /**
         * ListSectionKeys are of type Date.
         */
        public static final KeyType<DateAPISectionKey> DATE =
                new KeyType<>(
                        DateAPISectionKey.class,
                        new TypeToken<List<APIObjectListSection<DateAPISectionKey>>>(){}.getType());

        /**
         * Key class handed to each list built with this type.
         */
        private final Class<Key> mKeyClass;
        /**
         * Generic List<APIObjectListSection<Key>> type used when parsing the sections.
         */
        private final Type mSectionListType;

        /**
         * Private, so the four constants above are the only key types that can exist.
         */
        private KeyType(
                Class<Key> keyClass,
                Type sectionListType) {
            mKeyClass = keyClass;
            mSectionListType = sectionListType;
        }

        /**
         * Private accessors; only the enclosing class's deserialize methods read them.
         */
        private Class<Key> getKeyClass() {
            return mKeyClass;
        }

        private Type getSectionListType() {
            return mSectionListType;
        }
    }
}
