/*
 * Base adapter that creates, binds and unbinds three kinds of view: gutter, header and content,
 * each with its own data type parameter. Each package-private bind method calls the subclass hook
 * and then marks the view attributes as bound. unbind chooses a hook from the attributes' type,
 * passes in the data stored in those attributes, and then clears the bound flag. Subclasses must
 * implement the create and bind hooks; the unbind hooks do nothing by default.
 */
package com.raltania.tablo.ui.collection;

import androidx.annotation.Nullable;

import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ViewHolder;

public abstract class CollectionViewAdapter<Item, Header, Gutter> {

    void bindGutterView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Gutter gutter) {
        onBindGutterView(viewHolder, viewAttributes, gutter);
        // The flag is set only after the hook returns, so if the hook throws, the attributes are
        // still marked as not bound.
        viewAttributes.setBoundToView(true);
    }

    ViewHolder createGutterView() {
        return onCreateGutterView();
    }

    void bindHeaderView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Header header) {
        onBindHeaderView(viewHolder, viewAttributes, header);
        viewAttributes.setBoundToView(true);
    }

    ViewHolder createHeaderView() {
        return onCreateHeaderView();
    }

    void bindContentView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Item item) {
        onBindContentView(viewHolder, viewAttributes, item);
        viewAttributes.setBoundToView(true);
    }

    ViewHolder createContentView() {
        return onCreateContentView();
    }

    /**
     * The generic casts are unchecked because of erasure. If the stored view data does not match
     * the type from getType(), the error is not caught here; it appears only where the subclass
     * uses the value as its concrete type.
     */
    @SuppressWarnings("unchecked")
    void unbind(ViewHolder viewHolder, ViewAttributes viewAttributes) {
        switch (viewAttributes.getType()) {
            case GUTTER:
                onUnbindGutterView(viewHolder, viewAttributes, (Gutter) viewAttributes.getViewData());
                break;

            case HEADER:
                onUnbindHeaderView(viewHolder, viewAttributes, (Header) viewAttributes.getViewData());
                break;

            case CONTENT:
                onUnbindContentView(viewHolder, viewAttributes, (Item) viewAttributes.getViewData());
                break;
        }
        // This runs after the switch whatever the type, so the attributes end up unbound even when
        // the subclass keeps the default empty hook.
        viewAttributes.setBoundToView(false);
    }

    protected abstract void onBindGutterView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Gutter gutter);

    protected abstract ViewHolder onCreateGutterView();

    protected abstract void onBindHeaderView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Header header);

    protected abstract ViewHolder onCreateHeaderView();

    protected abstract void onBindContentView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Item item);

    protected abstract ViewHolder onCreateContentView();

    /**
     * Empty by default. Override it only when a gutter view needs work on unbind, because unbind
     * clears the bound flag either way.
     */
    protected void onUnbindGutterView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Gutter gutter) {
    }

    protected void onUnbindHeaderView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Header header) {
    }

    protected void onUnbindContentView(ViewHolder viewHolder, ViewAttributes viewAttributes, @Nullable Item item) {
    }
}
