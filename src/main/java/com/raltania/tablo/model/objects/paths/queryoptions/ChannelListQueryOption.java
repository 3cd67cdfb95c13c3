/*
 * Turns a list of channel paths into one "channels" query entry holding their object IDs in the
 * list's order. The constructor checks every path before it copies any ID. query() puts the stored
 * ID list itself into the map, and equals compares two ID lists element by element.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Query option filtering for the given list of channels. */
public class ChannelListQueryOption
        implements QueryOption
{
    @SuppressWarnings("TypeMayBeWeakened")
    public ChannelListQueryOption(List<ObjectPath> channelPaths)
    {
        // All paths are checked in a first pass, so an IllegalArgumentException is thrown before
        // any ID is collected.
        for (ObjectPath p : channelPaths) {
            if (!p.getKind().isChannel()) {
                throw new IllegalArgumentException("path is not a channel: '" + p + "'");
            }
        }
        mChannelIDs = Lists.newArrayList();
        for (ObjectPath p : channelPaths) {
            mChannelIDs.add(p.getObjectID());
        }
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("channels", mChannelIDs);
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ChannelListQueryOption)) {
            return false;
        }
        ChannelListQueryOption other = (ChannelListQueryOption) obj;
        return other.mChannelIDs.equals(mChannelIDs);
    }

    private final List<Integer> mChannelIDs;
}
