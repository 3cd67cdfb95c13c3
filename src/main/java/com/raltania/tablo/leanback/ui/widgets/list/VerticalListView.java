/*
 * Base for a focus-driven vertical list built on CollectionView. Every constructor runs init,
 * which obtains the layout and adapter from the two abstract factory methods, installs them and
 * prepares the layout once. A later width change prepares the layout again. Up and down focus
 * stays inside the list except past the last index path going forward or from the first going
 * backward, and horizontal item search yields nothing. The refocus hooks choose which attributes
 * and view holder receive focus after scrolling.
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
import com.raltania.tablo.ui.input.KeyStateManager;
import com.raltania.tablo.ui.util.ViewUtil;

public abstract class VerticalListView<Item, Header, Gutter>
        extends CollectionView<Item, Header, Gutter> {

    /**
     * Interval in milliseconds handed to the KeyStateManager built in onCreateKeyStateManager.
     */
    private static final long DEFAULT_KEY_THROTTLE_MILLIS = 100;

    private CollectionViewAdapter<Item, Header, Gutter> mAdapter;
    private CollectionViewLayout<Item, Header, Gutter> mLayout;

    public VerticalListView(Context context) {
        super(context);
        init();
    }

    public VerticalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VerticalListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Because init runs inside the constructor, subclass overrides of onCreateLayout and
     * onCreateAdapter execute before the subclass's own field initializers, so they cannot rely on
     * those fields. prepareLayout is called only after both the layout and the adapter are
     * installed.
     */
    protected void init() {
        setClipChildren(false);
        setClipToPadding(false);
        mLayout = onCreateLayout();
        setLayout(mLayout);
        mAdapter = onCreateAdapter();
        setAdapter(mAdapter);
        mLayout.prepareLayout();
    }

    protected abstract CollectionViewLayout<Item, Header, Gutter> onCreateLayout();

    protected abstract CollectionViewAdapter<Item, Header, Gutter> onCreateAdapter();

    @Override
    protected KeyStateManager onCreateKeyStateManager() {
        return new KeyStateManager(DEFAULT_KEY_THROTTLE_MILLIS);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The width changed, so the layout has to be recomputed.
        if (width != oldWidth) {
            // A change in height alone keeps the current layout.
            mLayout.prepareLayout();
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Left and right moves are left entirely to the default search.
        if (ViewUtil.isHorizontalFocusDirection(direction)) {
            return super.focusSearch(focused, direction);
        }

        // The last item in the last section.
        IndexPath currentIp = getFocusedCell().getIndexPath();
        // Needs a focused cell and at least one section with at least one item; with zero sections
        // both indices here become negative.
        int lastSectionIndex = mLayout.getSectionCount() - 1;
        int lastItemIndex = mLayout.getItemCountForSection(lastSectionIndex) - 1;
        IndexPath lastIp = new IndexPath(lastSectionIndex, lastItemIndex);

        // Focus may only leave the list past its last or first item.
        if ((ViewUtil.focusDirectionSignum(direction) > 0 && currentIp.compareTo(lastIp) >= 0) ||
                (ViewUtil.focusDirectionSignum(direction) < 0 && currentIp.equals(IndexPath.ZERO))) {
            return super.focusSearch(focused, direction);
        } else {
            // Returning null reports that no view was found, so focus does not move to another
            // view from here.
            return null;
        }
    }

    @Override
    protected Pair<ViewAttributes, ViewHolder> onRefocus() {
        // Falls back to the first content item when nothing has focus, then snaps to the closest
        // laid-out attributes; the holder may be null if that cell has no view.
        ViewAttributes focusedAttributes = getFocusedCell();
        if (focusedAttributes == null) {
            focusedAttributes = getLayout().contentAttributesForIndexPath(IndexPath.ZERO);
        }

        ViewAttributes attributes = findClosestAttributesTo(focusedAttributes);
        ViewHolder holder = getNormalViews().get(attributes);

        return new Pair<>(attributes, holder);
    }

    @Override
    protected Pair<ViewAttributes, ViewHolder> onLongScrollRefocus(ScrollDirection direction) {
        ViewAttributes attributes = getFocusedCell();
        ViewHolder holder = getNormalViews().get(attributes);

        if (holder == null) {
            // Without a view for the focused cell, the focused attributes go back unchanged with a
            // null holder.
            return new Pair<>(attributes, holder);
        }

        View focusedView = holder.getView();
        ScrollView2D.LayoutParams lp =
                (ScrollView2D.LayoutParams) focusedView.getLayoutParams();
        // Takes the attributes stored on the view itself through its layout params tag.
        attributes = (ViewAttributes) lp.tag;

        // If the focused cell is partly out of view, focus moves one item in the scroll direction.
        // Other directions keep these attributes, and at a section end findNextVerticalItem gives
        // null.
        if (!attributesAreFullyVisible(attributes)) {
            switch(direction) {
                case DOWN:
                    attributes = findNextVerticalItem(focusedView, 1);
                    break;
                case UP:
                    attributes = findNextVerticalItem(focusedView, -1);
                    break;
            }
        }

        // Looked up again because the attributes may have changed above.
        holder = getNormalViews().get(attributes);

        return new Pair<>(attributes, holder);
    }

    @Override
    protected ViewAttributes findNextVerticalItem(View view, int offset) {
        ScrollView2D.LayoutParams lp =
                (ScrollView2D.LayoutParams) view.getLayoutParams();
        ViewAttributes attributes = (ViewAttributes) lp.tag;
        IndexPath indexPath = attributes.getIndexPath();
        int itemIndex = indexPath.getItem();

        // Movement stops at the first and last item of the view's own section. For example, in a
        // 5-item section, item 4 with offset 1 returns null, so this override never crosses into
        // the next section.
        boolean atFirstItem = itemIndex == 0;
        boolean atLastItem = itemIndex == getLayout().getItemCountForSection(indexPath.getSection()) - 1;
        boolean blockMovement = atFirstItem && offset < 0 || atLastItem && offset > 0;
        if (blockMovement) {
            return null;
        }
        return super.findNextVerticalItem(view, offset);
    }

    @Override
    protected ViewAttributes findNextHorizontalItem(View view, int offset) {
        // A single column has no horizontal neighbour.
        return null;
    }
}
