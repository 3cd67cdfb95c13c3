/*
 * Positions each drive row in a single vertical column: every row takes the configured width and
 * sits below the previous one by its height plus a vertical margin. Configuration reads row height
 * and margin from dimension resources and keeps both paddings at zero. The width starts at 0 and
 * is only set later through setItemWidth, so layouts computed before that get zero-width rows.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

import android.content.Context;

import com.raltania.common.IndexPath;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalListLayout;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;

public class HardDriveListLayout extends VerticalListLayout<Drive, Void, Void> {

    private Configuration mConfiguration;

    public HardDriveListLayout(HardDriveListView collectionView, Configuration configuration) {
        super(collectionView, configuration);
        mConfiguration = configuration;
    }

    @Override
    protected ViewAttributes onCreateContentAttributesForIndexPath(IndexPath indexPath, Drive itemData) {
        final int item = indexPath.getItem();

        final int itemWidth = mConfiguration.getItemWidth();
        final int itemHeight = mConfiguration.getItemHeight();
        final int itemMargin = mConfiguration.getItemVerticalMargin();

        // The horizontal term is multiplied by zero, so every row starts at the left padding,
        // which is 0.
        final int leftPos = mConfiguration.getListPaddingX() + ((itemWidth + 0) * 0);
        // Example: with height 100 and margin 20, item 2 gets top 0 + 2 * (20 + 100) = 240; the
        // first row has no margin above it.
        final int topPos = mConfiguration.getListPaddingY() + (item * (itemMargin + itemHeight));

        return new ViewAttributes(
                ViewAttributes.Type.CONTENT,
                indexPath,
                itemData,
                leftPos,
                topPos,
                itemWidth,
                itemHeight
        );
    }

    public static class Configuration extends VerticalListLayout.Configuration {

        private int mItemWidth;
        private int mItemHeight;
        private int mItemVerticalMargin;
        private int mListPaddingX;
        private int mListPaddingY;

        public Configuration(Context context) {
            // getDimension returns fractional pixels, and Math.round turns them into whole pixels.
            mItemHeight = Math.round(context.getResources().getDimension(R.dimen.settings_hard_drive_info_height));
            mItemVerticalMargin = Math.round(context.getResources().getDimension(R.dimen.settings_section_row_margin_y));
            mListPaddingX = 0;
            mListPaddingY = 0;
        }

        /**
         * Called by the list view on each size change; until then getItemWidth returns 0.
         */
        public void setItemWidth(int itemWidth) {
            mItemWidth = itemWidth;
        }

        @Override
        public int getItemWidth() {
            return mItemWidth;
        }

        @Override
        public int getItemHeight() {
            return mItemHeight;
        }

        @Override
        public int getItemVerticalMargin() {
            return mItemVerticalMargin;
        }

        public int getListPaddingX() {
            return mListPaddingX;
        }

        public int getListPaddingY() {
            return mListPaddingY;
        }
    }

}
