/*
 * Base for a list split into keyed sections: it holds the list's path and key class, while
 * subclasses supply the sections through getSections, which toString also prints.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPath;

import java.util.List;

public abstract class APISectionedList<Key extends APISectionKey> {

    private final SectionedListPath mPath;
    private final Class<Key> mKeyClass;
    
    protected APISectionedList(SectionedListPath path, Class<Key> keyClass) {
        mPath = path;
        mKeyClass = keyClass;
    }

    public Class<Key> getKeyClass() {
        return mKeyClass;
    }

    public SectionedListPath getPath() {
        return mPath;
    }

    /**
     * The wildcard lets subclasses narrow the return type to their own section class.
     */
    public abstract List<? extends APIListSection<Key>> getSections();

    @Override
    public String toString() {
        return "SectionedList(" + ListUtil.toString(getSections()) + ")";
    }
}
