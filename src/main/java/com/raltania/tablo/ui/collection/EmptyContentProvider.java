/*
 * ContentProvider with no content: every lookup returns null and every count is zero, whatever
 * index or path is passed. It has no fields, so a single instance can be shared by any number of
 * callers wherever a provider is required but nothing should be shown.
 */
package com.raltania.tablo.ui.collection;

import androidx.annotation.Nullable;

import com.raltania.common.IndexPath;

final class EmptyContentProvider<Item, Header, Gutter> implements ContentProvider<Item, Header, Gutter> {
    @Nullable
    @Override
    public Gutter getGutterAt(int index) {
        return null;
    }

    @Nullable
    @Override
    public Header getHeaderAt(int sectionIndex) {
        return null;
    }

    @Nullable
    @Override
    public Item getItemAt(int sectionIndex, int itemIndex) {
        return null;
    }

    @Nullable
    @Override
    public Item getItemAt(IndexPath indexPath) {
        return null;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public int getItemCountForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return 0;
    }
}
