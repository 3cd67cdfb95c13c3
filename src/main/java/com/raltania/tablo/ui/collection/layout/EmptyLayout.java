/*
 * Layout that produces no view attributes at all. The three bulk creators return new empty lists,
 * and the three per-path creators return null for any path and any data. Apart from that, it only
 * passes the collection view to the CollectionViewLayout constructor.
 */
package com.raltania.tablo.ui.collection.layout;

import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.raltania.common.IndexPath;
import com.raltania.tablo.ui.collection.CollectionView;

import java.util.List;

public final class EmptyLayout<Item, Header, Gutter> extends CollectionViewLayout<Item, Header, Gutter> {
    public EmptyLayout(CollectionView<Item, Header, Gutter> collectionView) {
        super(collectionView);
    }

    @Override
    protected List<ViewAttributes> onCreateHeaderAttributes() {
        // A new mutable list is returned on each call, so anything a caller adds to one result
        // never appears in a later result.
        return Lists.newArrayList();
    }

    @Override
    protected List<ViewAttributes> onCreateGutterAttributes() {
        return Lists.newArrayList();
    }

    @Override
    protected List<ViewAttributes> onCreateContentAttributes() {
        return Lists.newArrayList();
    }

    @Nullable
    @Override
    protected ViewAttributes onCreateContentAttributesForIndexPath(IndexPath indexPath, @Nullable Item item) {
        return null;
    }

    @Nullable
    @Override
    protected ViewAttributes onCreateGutterAttributesForIndexPath(IndexPath indexPath, @Nullable Gutter gutter) {
        return null;
    }

    @Nullable
    @Override
    protected ViewAttributes onCreateHeaderAttributesForIndexPath(IndexPath indexPath, @Nullable Header header) {
        return null;
    }
}
