/*
 * Builds a one-entry query map from the key to the path's string form. A new map is made on each
 * call.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.HashMap;
import java.util.Map;

/** Query option sending an object path under the given key. */
public class ObjectPathQueryOption
        implements QueryOption
{
    public ObjectPathQueryOption(ObjectPath path, String key)
    {
        mPath = path;
        mKey = key;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        // The value is the path's string form, not the ObjectPath object.
        map.put(mKey, mPath.getPath());
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ObjectPathQueryOption)) {
            return false;
        }
        ObjectPathQueryOption other = (ObjectPathQueryOption) obj;
        // Two options are equal only when both the path and the key match.
        return other.mPath.equals(mPath) && other.mKey.equals(mKey);
    }

    private final ObjectPath mPath;
    private final String mKey;
}
