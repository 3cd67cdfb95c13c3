/*
 * Wraps one channel path and emits it as a single "channel" query entry holding that path's object
 * ID. The constructor checks that the path is of a channel kind, and equality compares the stored
 * paths.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.HashMap;
import java.util.Map;

/** Query option filtering by a given channel. */
public class ChannelQueryOption
        implements QueryOption
{
    public ChannelQueryOption(ObjectPath channelPath)
    {
        // Rejects any path that is not a channel up front, so query() can always read a channel ID
        // from the path.
        if (!channelPath.getKind().isChannel()) {
            throw new IllegalArgumentException("path is not a channel: '" + channelPath + "'");
        }
        mChannelPath = channelPath;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", mChannelPath.getObjectID());
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ChannelQueryOption)) {
            return false;
        }
        ChannelQueryOption other = (ChannelQueryOption) obj;
        return other.mChannelPath.equals(mChannelPath);
    }

    private final ObjectPath mChannelPath;
}
