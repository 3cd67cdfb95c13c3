/*
 * Supplies the Drive list to the collection view as exactly one section, one item per drive, with
 * no gutter or headers. The section, count and item methods first check that they run on the main
 * thread and throw CalledFromWrongThreadException otherwise. The list is kept by reference, not
 * copied, so the counts and items come from whatever that list holds when queried.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

import androidx.annotation.MainThread;

import com.raltania.common.IndexPath;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.ui.collection.ContentProvider;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.util.UiUtils;

import java.util.List;

public final class HardDriveListContentProvider implements ContentProvider<Drive, Void, Void> {

    private List<Drive> mDrives;

    public HardDriveListContentProvider(List<Drive> drives) {
        mDrives = drives;
    }

    @Override
    @MainThread
    public int getSectionCount() {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        // There is only one section in the settings menu at a time.
        return 1;
    }

    @MainThread
    @Override
    public int getItemCountForSection(int section) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        // A null drive list counts as empty, so the section reports zero items.
        if (mDrives == null) {
            return 0;
        }

        return mDrives.size();
    }

    @MainThread
    @Override
    public Drive getItemAt(IndexPath indexPath) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        // Delegates to the int overload, which repeats the thread check and rejects any section
        // other than 0.
        return getItemAt(indexPath.getSection(), indexPath.getItem());
    }

    @MainThread
    @Override
    public Drive getItemAt(int section, int item) {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        // Only section 0 exists, matching getSectionCount; any other index throws instead of being
        // mapped onto section 0.
        if (section != 0) {
            throw new IllegalArgumentException(
                    "There is only one section in the settings menu. Invalid section was requested: " + section);
        }

        // item must lie in 0 to size minus one, otherwise List.get throws
        // IndexOutOfBoundsException.
        return mDrives.get(item);
    }

    @MainThread
    @Override
    public Void getGutterAt(int section) {
        // No gutters exist, so null is returned for every section.
        return null;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    @MainThread
    @Override
    public Void getHeaderAt(int section) {
        return null;
    }
}
