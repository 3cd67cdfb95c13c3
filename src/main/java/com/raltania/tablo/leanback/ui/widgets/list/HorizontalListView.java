/*
 * Abstract collection view showing one row, filled by the layout and adapter a subclass supplies.
 * It keeps horizontal focus moves inside the row: the generic focusSearch gives nothing for left
 * and right, findNextHorizontalItem stops at the first and last item, and after a long scroll a
 * partly visible focused item hands focus to its neighbour. A width change prepares the layout
 * again. A measure pass that finds the scroll offset at or past the content width focuses the last
 * item.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.raltania.common.IndexPath;
import com.raltania.common.Pair;
import com.raltania.tablo.ui.collection.CollectionView;
import com.raltania.tablo.ui.collection.CollectionViewAdapter;
import com.raltania.tablo.ui.collection.layout.CollectionViewLayout;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ScrollView2D;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.ui.util.ViewUtil;

public abstract class HorizontalListView<Item, Header, Gutter> extends CollectionView<Item, Header, Gutter> {
    private final static String TAG = HorizontalListView.class.getSimpleName();
    private CollectionViewLayout<Item, Header, Gutter> mLayout;
    private CollectionViewAdapter<Item, Header, Gutter> mAdapter;

    public HorizontalListView(Context context) {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor, so onCreateLayout and onCreateAdapter are called before the
     * subclass constructor body runs, while subclass fields are still unset; the layout is
     * installed before the adapter, and then the scroll view is told to size its content
     * automatically.
     */
    protected void init() {
        setClipChildren(false);
        setClipToPadding(false);

        mLayout = onCreateLayout();
        setLayout(mLayout);

        mAdapter = onCreateAdapter();
        setAdapter(mAdapter);

        getScrollView().setAutomaticContentSize(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Layout grid items around center of view when width changes
        if (w != oldw) {
            mLayout.prepareLayout();
        }
    }

    @Override
    protected boolean childAffectsContentSize(View view) {
        // Gutters don't factor into scroll size, but content cells do
        final ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) view.getLayoutParams();
        final ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams)lp;
        final ViewAttributes attrs = (ViewAttributes) params.tag;
        return (attrs.getType() == ViewAttributes.Type.CONTENT) && attrs.getState().isNormal();
    }

    /**
     * @return Returns null for left/right movement, otherwise the default focus search result
     */
    @Override
    public View focusSearch(View focused, int direction) {
        // Left and right get no result from the generic search, so focus cannot leave the row
        // sideways through it; up and down use the normal search.
        if (ViewUtil.isHorizontalFocusDirection(direction)) {
            return null;
        } else {
            return super.focusSearch(focused, direction);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        CollectionViewLayout<Item, Header, Gutter> layout = getLayout();

        // Scrolled past the end of the content: focus the last item
        if (isDisplayReady() && (layout.getSectionCount() > 0) && (layout.getItemCountForSection(0) > 0) && (getScrollOffsetX() >= getScrollView().getContentWidth())) {
            IndexPath lastItemPath = layout.getHighestIndexPath();
            if (lastItemPath.getSection() >= 0 && lastItemPath.getItem() >= 0) {
                setFocusedItem(lastItemPath, true);
            }
        }
    }

    @Override
    protected Pair<ViewAttributes, ViewHolder> onRefocus() {
        ViewAttributes attr = getFocusedCell();

        // With no focused cell, focus goes to the first item at IndexPath.ZERO, otherwise to the
        // cell nearest the old one; the holder comes from the normal views and is null when that
        // cell has no view.
        if (attr == null) {
            IndexPath initialFocus = IndexPath.ZERO;
            // go to default starting attr
            ViewAttributes newAttr = getLayout().contentAttributesForIndexPath(initialFocus);

            return new Pair<>(
                newAttr,
                (ViewHolder) getNormalViews().get(newAttr));
        } else {
            attr = findClosestAttributesTo(attr);

            return new Pair<>(
                attr,
                (ViewHolder) getNormalViews().get(attr));
        }
    }

    @Override
    protected Pair<ViewAttributes, ViewHolder> onLongScrollRefocus(ScrollDirection direction) {
        ViewAttributes focusedAttributes = getFocusedCell();
        ViewHolder restoredFocusViewHolder = (ViewHolder) getNormalViews().get(focusedAttributes);

        // When the focused cell has no view, it is returned unchanged with a null holder.
        if (null == restoredFocusViewHolder) {
            return new Pair<>(focusedAttributes, restoredFocusViewHolder);
        }

        View restoredFocusView = restoredFocusViewHolder.getView();
        ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) restoredFocusView.getLayoutParams();
        ViewAttributes restoreFocusAttributes = (ViewAttributes)lp.tag;

        // Partially visible item: move focus one item in the scroll direction
        if (!attributesAreFullyVisible(restoreFocusAttributes)) {
            switch (direction) {
                case RIGHT:
                    restoreFocusAttributes = findNextHorizontalItem(restoredFocusView, 1);
                    break;
                case LEFT:
                    restoreFocusAttributes = findNextHorizontalItem(restoredFocusView, -1);
                    break;
                default:
                    break;
            }
        }

        return new Pair<>(
            restoreFocusAttributes,
            (ViewHolder) getNormalViews().get(restoreFocusAttributes));
    }

    @Override
    protected ViewAttributes findNextHorizontalItem(View baseFocusedView, int increment) {
        ScrollView2D.LayoutParams baseLp = (ScrollView2D.LayoutParams) baseFocusedView.getLayoutParams();
        ViewAttributes baseAttributes = (ViewAttributes)baseLp.tag;
        IndexPath baseAttributesIndexPath = baseAttributes.getIndexPath();
        int indexPathItemIndex = baseAttributesIndexPath.getItem();

        // With 5 items in the section, item 0 with increment -1 or item 4 with increment 1 returns
        // null, so focus never wraps; every other case is left to the superclass.
        boolean isLeadItem = (indexPathItemIndex == 0);
        boolean isTrailingItem = (indexPathItemIndex == getLayout().getItemCountForSection(baseAttributesIndexPath.getSection()) - 1);

        if ((isLeadItem && (0 > increment)) || (isTrailingItem && (0 < increment))) {
            return null;
        }

        return super.findNextHorizontalItem (baseFocusedView, increment);
    }

    /**
     * Both factories run during construction; see init.
     */
    protected abstract CollectionViewAdapter<Item, Header, Gutter> onCreateAdapter();

    protected abstract CollectionViewLayout<Item, Header, Gutter> onCreateLayout();
}
