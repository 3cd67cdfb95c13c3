/*
 * Base for a list section that pairs a typed key with the object paths filed under it. It also
 * keeps the key's Class so generic code can recover the key type at runtime. Subclasses pass all
 * three through the protected constructor, and equality looks at the key and the paths but not the
 * key class.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.List;

/**
 * Section in an APISectionedObjectList: a key and the object paths it contains.
 */
public abstract class APIListSection<Key extends APISectionKey> {

    @SuppressWarnings("unused")
    private static final String TAG = "ListSection";

    private final Key mKey;
    private final Class<Key> mKeyClass;
    private final List<ObjectPath> mObjectPaths;

    protected APIListSection(Key key, Class<Key> keyClass, List<ObjectPath> objectPaths) {
        mKey = key;
        mKeyClass = keyClass;
        mObjectPaths = objectPaths;
    }

    /**
     * Unique key this section represents.
     */
    public Key getKey() {
        return mKey;
    }

    public Class<Key> getKeyClass() {
        return mKeyClass;
    }

    /**
     * Paths this section contains.
     */
    public List<ObjectPath> getObjectPaths() {
        return mObjectPaths;
    }

    @Override
    public String toString() {
        return "APIListSection(Key: " + mKey +
               ", Contents: " + ListUtil.toString(mObjectPaths) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof APIListSection)) {
            return false;
        }
        APIListSection<?> section = (APIListSection<?>) o;
        // Because getKey() is statically typed as an APISectionKey, this call resolves to the
        // key's equals(APISectionKey) overload, so keys compare by their values.
        return mKey.equals(section.getKey()) && mObjectPaths.equals(section.getObjectPaths());
    }
}
