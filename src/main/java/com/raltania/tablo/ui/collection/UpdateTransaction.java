/*
 * Records which index paths to reload, delete and insert, then passes the whole object to the
 * callback given at construction when commit is called. Each setter rejects null and replaces the
 * previous list rather than adding to it. Any list that is never set stays empty. commit checks
 * only that it runs on the main thread before it invokes the callback.
 */
package com.raltania.tablo.ui.collection;

import androidx.core.util.Consumer;

import com.google.common.collect.Lists;
import com.raltania.common.IndexPath;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.util.UiUtils;

import java.util.List;

/**
 * Update transaction for {@link CollectionView}.
 */
public final class UpdateTransaction {
    private Consumer<UpdateTransaction> mOnCommit;

    private List<IndexPath> mReloadedIndexPaths;
    private List<IndexPath> mDeletedIndexPaths;
    private List<IndexPath> mInsertedIndexPaths;

    /**
     * The constructor is protected inside a final class, so in practice only code in this package
     * can create a transaction and supply its commit callback.
     */
    protected UpdateTransaction(Consumer<UpdateTransaction> onCommit) {
        mOnCommit = onCommit;

        mReloadedIndexPaths = Lists.newArrayList();
        mDeletedIndexPaths = Lists.newArrayList();
        mInsertedIndexPaths = Lists.newArrayList();
    }

    public UpdateTransaction reloadIndexPaths(List<IndexPath> indexPaths) {
        if (indexPaths == null) {
            throw new IllegalArgumentException("List of reloaded index paths is null.");
        }

        // The caller's list is kept by reference, not copied. Changes the caller makes to it later
        // are therefore visible through the getters and to the commit callback.
        mReloadedIndexPaths = indexPaths;
        return this;
    }

    public UpdateTransaction deleteIndexPaths(List<IndexPath> indexPaths) {
        if (indexPaths == null) {
            throw new IllegalArgumentException("List of deleted index paths is null.");
        }

        mDeletedIndexPaths = indexPaths;
        return this;
    }

    public UpdateTransaction insertIndexPaths(List<IndexPath> indexPaths) {
        if (indexPaths == null) {
            throw new IllegalArgumentException("List of inserted index paths is null.");
        }

        mInsertedIndexPaths = indexPaths;
        return this;
    }

    public List<IndexPath> getReloadedIndexPaths() {
        return mReloadedIndexPaths;
    }

    public List<IndexPath> getDeletedIndexPaths() {
        return mDeletedIndexPaths;
    }

    public List<IndexPath> getInsertedIndexPaths() {
        return mInsertedIndexPaths;
    }

    public void commit() {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Batch updates must be performed on the main thread.");
        }

        mOnCommit.accept(this);
    }

}
