/*
 * Read-only source of gutter, header and item data, looked up by index, by section, or by section
 * and item. It also reports how many headers and sections there are and how many items each
 * section holds; any getter may return null.
 */
package com.raltania.tablo.ui.collection;

import androidx.annotation.Nullable;

import com.raltania.common.IndexPath;

public interface ContentProvider<Item, Header, Gutter> {
    @Nullable
    Gutter getGutterAt(int index);

    @Nullable
    Header getHeaderAt(int sectionIndex);

    @Nullable
    Item getItemAt(int sectionIndex, int itemIndex);

    @Nullable
    Item getItemAt(IndexPath indexPath);

    int getHeaderCount();

    int getItemCountForSection(int sectionIndex);

    int getSectionCount();
}
