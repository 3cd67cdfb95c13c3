/*
 * Places every content item of a CollectionView in one horizontal row, at the fixed size and
 * spacing given by a Configuration, with the first item centred in the view's measured width. The
 * section is ignored, so only the item index sets the position. Requests for header or gutter
 * attributes throw an exception.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import com.raltania.common.IndexPath;
import com.raltania.tablo.ui.collection.CollectionView;
import com.raltania.tablo.ui.collection.layout.CollectionViewLayout;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;

public class HorizontalListLayout<Item, Header, Gutter> extends CollectionViewLayout<Item, Header, Gutter> {
    private final static String TAG = HorizontalListLayout.class.getSimpleName();
    private final Configuration mConfiguration;

    public HorizontalListLayout(HorizontalListView<Item, Header, Gutter> parentView, Configuration configuration) {
        super(parentView);
        mConfiguration = configuration;
    }

    protected Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Gives the item size and the gap between items in pixels; it is read again for each item, so
     * a changed value applies on the next layout pass.
     */
    public static abstract class Configuration {
        public abstract int getItemHeight();
        public abstract int getItemWidth();
        public abstract int getItemHorizontalMargin();
    }

    @Override
    protected ViewAttributes onCreateHeaderAttributesForIndexPath(IndexPath indexPath, Header header) {
        // This layout doesn't support headers.
        // Use something that conforms to your needs
        throw new UnsupportedOperationException("HorizontalListLayout does not support headers.");
    }

    @Override
    protected ViewAttributes onCreateGutterAttributesForIndexPath(IndexPath indexPath, Gutter gutter) {
        // This layout doesn't support gutters.
        // Use something that conforms to your needs
        throw new UnsupportedOperationException("HorizontalListLayout does not support gutters.");
    }

    @Override
    protected ViewAttributes onCreateContentAttributesForIndexPath(IndexPath indexPath, Item item) {
        Configuration c = getConfiguration();

        int item_index = indexPath.getItem();
        int item_width = c.getItemWidth();
        int item_height = c.getItemHeight();
        int item_hMargin = c.getItemHorizontalMargin();

        // y stays 0, so all items share one row at the top.
        int frame_x = 0;
        int frame_y = 0;
        int frame_width = item_width;
        int frame_height = item_height;

        // When the collection view provides a size, center the first item
        CollectionView<Item, Header, Gutter> collectionView = getCollectionView();
        // Without a collection view the row starts at x 0; with a measured width of 1920 and an
        // item width of 300, item 0 starts at 960 - 150 = 810.
        if (collectionView != null) {
            int width = collectionView.getMeasuredWidth();
            int halfWidth = width / 2;
            frame_x = halfWidth - c.getItemWidth()/2; // start first item at center of screen
        }

        // Each item steps by its width plus the margin: with a margin of 20, item 2 lands at 810 +
        // 2 * 320 = 1450.
        frame_x += item_index * (item_width + item_hMargin);

        return new ViewAttributes(
            ViewAttributes.Type.CONTENT,
            indexPath,
            item,
            frame_x,
            frame_y,
            frame_width,
            frame_height);
    }
}
