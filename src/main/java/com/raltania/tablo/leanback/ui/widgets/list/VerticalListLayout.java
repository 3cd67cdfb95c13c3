/*
 * Places every list item in a single column. Each item gets a fixed size from the Configuration
 * and a vertical offset that grows with its item index, while requests for header or gutter
 * attributes throw. Subclasses can shift the whole column by overriding the two list margins,
 * which default to zero.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import com.raltania.common.IndexPath;
import com.raltania.tablo.ui.collection.layout.CollectionViewLayout;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;

public class VerticalListLayout<Item, Header, Gutter>
        extends CollectionViewLayout<Item, Header, Gutter> {

    private static final String TAG = "VerticalListLayout";

    /**
     * Supplies one width, height and inter-item gap that apply to every item alike.
     */
    public static abstract class Configuration {
        public abstract int getItemWidth();
        public abstract int getItemHeight();
        public abstract int getItemVerticalMargin();
    }

    private final Configuration mConfiguration;

    public VerticalListLayout(VerticalListView<Item, Header, Gutter> listView,
                              Configuration configuration) {
        super(listView);
        mConfiguration = configuration;
    }

    protected Configuration getConfiguration() {
        return mConfiguration;
    }

    protected int getListVerticalMargin() {
        return 0;
    }

    protected int getListHorizontalMargin() {
        return 0;
    }

    @Override
    protected ViewAttributes onCreateHeaderAttributesForIndexPath(
            IndexPath indexPath, Header header) {
        // Any layout pass that asks for header attributes fails here, so data used with this
        // layout must contain no headers.
        throw new UnsupportedOperationException("VerticalListLayout does not support headers.");
    }

    @Override
    protected ViewAttributes onCreateGutterAttributesForIndexPath(
            IndexPath indexPath, Gutter gutter) {
        throw new UnsupportedOperationException("VerticalListLayout does not support gutters.");
    }

    @Override
    protected ViewAttributes onCreateContentAttributesForIndexPath(
            IndexPath indexPath, Item item) {
        int itemIndex = indexPath.getItem();
        int itemWidth = mConfiguration.getItemWidth();
        int itemHeight = mConfiguration.getItemHeight();
        int verticalMargin = mConfiguration.getItemVerticalMargin();

        // The multiplier is zero, so x never depends on the index and every item sits at the
        // horizontal list margin.
        int x = getListHorizontalMargin() + 0 * (itemWidth + 0);
        // Each item starts one item height plus one margin below the previous one. For example,
        // with height 100, margin 20 and list margin 0, item 3 lands at y = 3 * 120 = 360. Only
        // the item index is used, not the section.
        int y = getListVerticalMargin() + itemIndex * (verticalMargin + itemHeight);
        return new ViewAttributes(ViewAttributes.Type.CONTENT, indexPath, item,
                x, y, itemWidth, itemHeight);
    }

}
