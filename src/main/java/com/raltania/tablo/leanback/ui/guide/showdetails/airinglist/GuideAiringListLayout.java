/*
 * Places the airing list's content and header views in a single vertical column. Each item's
 * position is first computed within its own section, then onContentAttributesCreated shifts
 * inserted or reloaded items in later sections below the last non-empty earlier section plus a
 * section margin. Headers are pinned just above their section's first item in the normal state,
 * and visibility tests widen the visible rect around items affected by the airing details
 * expansion.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.IndexPath;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalListLayout;
import com.raltania.tablo.ui.collection.layout.ViewAttributeState;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GuideAiringListLayout extends VerticalListLayout<GuideAiringElementViewData, Optional<LocalizedString>, Void> {

    /**
     * Pixel sizes read once from dimension resources and rounded to whole pixels.
     */
    public static class Configuration extends VerticalListLayout.Configuration {

        private int mItemWidth;
        private int mItemHeight;
        private int mItemVerticalMargin;
        private int mSectionMarginY;
        private int mListVerticalMargin;
        private int mHeaderHeight;
        private int mAiringDetailsHeight;
        private int mAiringDetailsExpansionY;

        public Configuration(Context context) {
            super();

            mItemWidth = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_list_item_width));
            mItemHeight = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_list_item_height));
            mItemVerticalMargin = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_list_item_margin_y));
            mSectionMarginY = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_list_section_margin_y));
            mListVerticalMargin = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_list_vertical_margin));
            mHeaderHeight = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_list_header_height));
            mAiringDetailsHeight = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_airing_details_height));
            mAiringDetailsExpansionY = Math.round(context.getResources().getDimension(R.dimen.guide_show_details_airing_details_action_mode_expand_amount));
        }

        public int getAiringDetailsHeight() {
            return mAiringDetailsHeight;
        }
        /**
         * The expansion used for visibility is the details panel height plus one item margin, not
         * the separate action-mode expand amount returned by getAiringDetailsSelectionExpansionY.
         */
        public int getAiringDetailsExpansionY() {
            return getAiringDetailsHeight() + getItemVerticalMargin();
        }
        public int getAiringDetailsSelectionExpansionY() {
            return mAiringDetailsExpansionY;
        }
        public int getHeaderHeight() { return mHeaderHeight; }
        public int getSectionMarginY() {
            return mSectionMarginY;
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
        public int getListVerticalMargin() {
            return mListVerticalMargin;
        }

    }

    //
    // Data members
    //

    private GuideAiringListLayout.Configuration mConfiguration;

    public GuideAiringListLayout(GuideAiringListView collectionView, GuideAiringListLayout.Configuration configuration) {
        super(collectionView, configuration);

        mConfiguration = configuration;

        setHeaderEnabled(true);
    }

    @Override
    protected ViewAttributes onCreateContentAttributesForIndexPath(IndexPath indexPath, GuideAiringElementViewData viewData) {
        int item = indexPath.getItem();
        int x = 0;
        // Positions ignore the section: for example, with a list margin of 40, item margin 10 and
        // height 100, item 2 gets y = 40 + 2 × 110 = 260; later sections are offset afterwards.
        int y = mConfiguration.getListVerticalMargin() + item * (mConfiguration.getItemVerticalMargin() + mConfiguration.getItemHeight());
        int width = mConfiguration.getItemWidth();
        int height = mConfiguration.getItemHeight();
        return new ViewAttributes(ViewAttributes.Type.CONTENT, indexPath, viewData, x, y, width, height);
    }

    /**
     * Walks sections in ascending order so each section's offset is based on already adjusted
     * earlier sections. Section 0 is kept as is. The item lists from the input state are modified
     * in place and also placed into the returned state.
     */
    @Override
    protected ViewAttributeState onContentAttributesCreated(ViewAttributeState attributeState) {

        Map<Integer, List<ViewAttributes>> adjustedAttributesMap = Maps.newHashMap();

        Map<Integer, List<ViewAttributes>> sectionAttributesMap = attributeState.getAttributes();
        List<Integer> sectionIndexes = Lists.newArrayList(sectionAttributesMap.keySet());
        Collections.sort(sectionIndexes);
        for (Integer sectionIndex : sectionIndexes) {
            List<ViewAttributes> itemAttributesList = sectionAttributesMap.get(sectionIndex);
            if (sectionIndex > 0) {
                // To avoid adding "section margin" after empty sections, we will iterate backwards
                // through the previous sections to find the last one that actually has items.
                int lastSectionY = 0;
                // Searches only the adjusted map, so the end Y comes from the previous section's
                // shifted items; if no earlier section has items, the offset is just the section
                // margin.
                for (int previousSectionIndex = sectionIndex - 1; previousSectionIndex >= 0; previousSectionIndex--) {
                    List<ViewAttributes> previousSectionAttributesList = adjustedAttributesMap.get(previousSectionIndex);
                    ViewAttributes lastSectionAttributes = ListUtil.lastOrNull(previousSectionAttributesList);
                    if (lastSectionAttributes != null) {
                        lastSectionY = lastSectionAttributes.getEndY();
                        break;
                    }
                }
                // For example, a previous section ending at y 500 with a section margin of 30
                // gives deltaY 530, moving an item at 260 to 790.
                int deltaY = lastSectionY + mConfiguration.getSectionMarginY();

                for (int itemIndex = 0; itemIndex < itemAttributesList.size(); itemIndex++) {
                    ViewAttributes itemAttributes = itemAttributesList.get(itemIndex);
                    // Only inserted or reloaded items still carry section-relative positions;
                    // others are assumed to be offset already and are skipped.
                    if (!itemAttributes.isInserting() && !itemAttributes.isReloading()) {
                        continue;
                    }

                    int itemX = itemAttributes.getX();
                    int itemY = itemAttributes.getY();
                    int width = itemAttributes.getWidth();
                    int height = itemAttributes.getHeight();

                    // If this item is scheduled to be moved, we don't want to adjust it.
                    // To figure this out, we can see if regenerating its attributes is the same
                    // as the y value that's currently in the stored attributes.
                    // This will use the viewData currently stored inside the ViewAttributes,
                    // so it accounts for any changes going on.
                    ViewAttributes existingAttributes = itemAttributes;
                    ViewAttributes calculatedAttributes = onCreateContentAttributesForIndexPath(existingAttributes.getIndexPath(), (GuideAiringElementViewData) existingAttributes.getViewData());
                    // A mismatch means the stored y is not the freshly computed section-relative
                    // value, so the item is being moved and is left alone.
                    if (calculatedAttributes.getY() != itemY) {
                        continue;
                    }

                    itemY = itemAttributes.getY() + deltaY;
                    ViewAttributes newAttributes = new ViewAttributes(
                            ViewAttributes.Type.CONTENT,
                            itemAttributes.getIndexPath(),
                            itemAttributes.getViewData(),
                            itemX,
                            itemY,
                            width,
                            height);

                    // Preserve the current bound, load, and state information
                    newAttributes.setBoundToView(itemAttributes.isBoundToView());
                    newAttributes.setShouldLoadView(itemAttributes.shouldLoadView());
                    newAttributes.setState(itemAttributes.getState());

                    itemAttributesList.set(itemIndex, newAttributes);
                }
            }

            adjustedAttributesMap.put(sectionIndex, itemAttributesList);
        }
        ViewAttributeState adjustedAttributeState = new ViewAttributeState(adjustedAttributesMap);
        return adjustedAttributeState;
    }

    @Override
    protected ViewAttributes onCreateHeaderAttributesForIndexPath(IndexPath indexPath, Optional<LocalizedString> viewData) {
        // Pin the headers above their content, so it looks directly attached to the item.
        List<ViewAttributes> itemAttributesList = getViewAttributeState(ViewAttributes.State.Normal.class)
                .listAttributesForSection(indexPath.getItem());
        ViewAttributes firstItemAttributes = itemAttributesList.size() > 0 ? itemAttributesList.get(0) : null;

        int startX = 0;
        // The header sits one header height plus one item margin above the first item; for an
        // empty section it is placed above y 0.
        int startY = (firstItemAttributes != null ? firstItemAttributes.getY() : 0) -
                mConfiguration.getHeaderHeight() - mConfiguration.getItemVerticalMargin();
        int width = -1;
        int height = mConfiguration.getHeaderHeight();

        return new ViewAttributes(ViewAttributes.Type.HEADER, new IndexPath(indexPath.getItem(), 0), viewData, startX, startY, width, height);
    }

    @Override
    protected boolean attributesAreInRect(ViewAttributes viewAttributes, int rectMinX, int rectMinY, int rectMaxX, int rectMaxY) {
        // Every header counts as visible, regardless of the rect.
        if (viewAttributes.getType() == ViewAttributes.Type.HEADER) {
            // Always show headers if they're enabled.
            return true;
        } else {
            // If we are expanding the item below us or this item itself, adjust the rect to keep enough of the item on screen
            if (((GuideAiringListView)getCollectionView()).attributesAreAffectedByDetailsExpansion(viewAttributes, true) ||
                    viewAttributes.getIndexPath().getItem() == 0) {
                // For example, with a visible range of 0 to 1080 and an expansion of 210, the test
                // range becomes 0 to 1290; the minimum is clamped so it never goes below 0.
                rectMinY = Math.max(0, rectMinY - mConfiguration.getAiringDetailsExpansionY());
                rectMaxY = rectMaxY + mConfiguration.getAiringDetailsExpansionY();
            }
            return super.attributesAreInRect(viewAttributes, rectMinX, rectMinY, rectMaxX, rectMaxY);
        }
    }

    @Override
    protected int getListVerticalMargin() {
        return mConfiguration.getListVerticalMargin();
    }

}
