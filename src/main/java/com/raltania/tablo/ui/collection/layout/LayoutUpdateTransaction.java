/*
 * Runs one animated batch change to a layout. Callers record the paths to reload, delete and
 * insert and may set callbacks. commit then sorts the paths and reads from the content provider
 * the items that will be shown. start applies the reloads, deletes and inserts through the
 * abstract hooks and then runs an animator from 0 to 1. On each frame the fraction goes to the
 * delete and insert update callbacks; when the fraction reaches 1, the end callbacks and
 * onUpdateFinished run once. Setters throw after commit, finishImmediately and start throw before
 * it, and commit must be called on the main thread.
 */
package com.raltania.tablo.ui.collection.layout;

import android.animation.ValueAnimator;

import androidx.core.util.Consumer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.IndexPath;
import com.raltania.tablo.ui.collection.ContentProvider;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.util.UiUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class LayoutUpdateTransaction<Item, Header, Gutter> {
    /**
     * Set once by commit and never cleared. It decides whether the public setters are allowed and
     * whether finishImmediately and start may run.
     */
    private boolean mCommitted;
    /**
     * Lets onFinish run its end callbacks and onUpdateFinished at most once, even if the fraction
     * 1 is reported again or finishImmediately also reaches onFinish.
     */
    private boolean mFinished;

    /**
     * Its animated fraction, from 0 to 1, is the progress passed to the update callbacks. The
     * duration comes from the constructor or from setAnimationDurationMillis.
     */
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1);

    private Consumer<List<IndexPath>> mOnStartDeleteAction;
    private Consumer<List<IndexPath>> mOnEndDeleteAction;

    private Consumer<List<IndexPath>> mOnStartInsertAction;
    private Consumer<List<IndexPath>> mOnEndInsertAction;

    private Consumer<Float> mOnDeleteAnimationUpdate;
    private Consumer<Float> mOnInsertAnimationUpdate;

    /**
     * After a setter call these are the caller's own lists. commit sorts them in place, so the
     * caller sees the new order, and commit throws if a list cannot be modified.
     */
    private List<IndexPath> mReloadedIndexPaths;
    /**
     * Filled by commit. The keys are reload paths from before the update; each value is the item
     * the provider holds at that path's position after the update, and may be null.
     */
    private Map<IndexPath, Item> mReloadedItems;
    private List<IndexPath> mDeletedIndexPaths;
    private List<IndexPath> mInsertedIndexPaths;
    private Map<IndexPath, Item> mInsertedItems;

    /**
     * All lists and maps start empty, so an operation that is never set is simply an empty batch.
     * The update listener is attached once here and remains valid after the duration is changed.
     */
    protected LayoutUpdateTransaction(long animDuration) {
        mAnimator.setDuration(animDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LayoutUpdateTransaction.this.onAnimationUpdate(animation);
            }
        });
        mReloadedIndexPaths = Lists.newArrayList();
        mReloadedItems = Maps.newHashMap();
        mDeletedIndexPaths = Lists.newArrayList();
        mInsertedIndexPaths = Lists.newArrayList();
        mInsertedItems = Maps.newHashMap();
    }

    public boolean isCommitted() {
        return mCommitted;
    }

    public float getAnimatedFraction() {
        return mAnimator.getAnimatedFraction();
    }

    /**
     * Like every public setter, this checks the commit state first, so callbacks are fixed once
     * commit has run.
     */
    public LayoutUpdateTransaction setOnStartDeleteAction(Consumer<List<IndexPath>> onStartAction) {
        ensureNotCommitted();
        mOnStartDeleteAction = onStartAction;
        return this;
    }

    public LayoutUpdateTransaction setOnEndDeleteAction(Consumer<List<IndexPath>> onEndAction) {
        ensureNotCommitted();
        mOnEndDeleteAction = onEndAction;
        return this;
    }

    public LayoutUpdateTransaction setOnStartInsertAction(Consumer<List<IndexPath>> onStartAction) {
        ensureNotCommitted();
        mOnStartInsertAction = onStartAction;
        return this;
    }

    public LayoutUpdateTransaction setOnEndInsertAction(Consumer<List<IndexPath>> onEndAction) {
        ensureNotCommitted();
        mOnEndInsertAction = onEndAction;
        return this;
    }

    public LayoutUpdateTransaction setAnimationDurationMillis(long animationDurationMillis) {
        ensureNotCommitted();
        mAnimator.setDuration(animationDurationMillis);
        return this;
    }

    public LayoutUpdateTransaction setOnDeleteAnimationUpdate(Consumer<Float> onDeleteAnimationUpdate) {
        ensureNotCommitted();
        mOnDeleteAnimationUpdate = onDeleteAnimationUpdate;
        return this;
    }

    public LayoutUpdateTransaction setOnInsertAnimationUpdate(Consumer<Float> onInsertAnimationUpdate) {
        ensureNotCommitted();
        mOnInsertAnimationUpdate = onInsertAnimationUpdate;
        return this;
    }

    /**
     * The protected unsafe setters skip the commit check. This lets a subclass replace callbacks
     * even after commit or while the animation is running.
     */
    protected void unsafeSetOnStartDeleteAction(Consumer<List<IndexPath>> onStartAction) {
        mOnStartDeleteAction = onStartAction;
    }

    protected void unsafeSetOnEndDeleteAction(Consumer<List<IndexPath>> onEndAction) {
        mOnEndDeleteAction = onEndAction;
    }

    protected void unsafeSetOnStartInsertAction(Consumer<List<IndexPath>> onStartAction) {
        mOnStartInsertAction = onStartAction;
    }

    protected void unsafeSetOnEndInsertAction(Consumer<List<IndexPath>> onEndAction) {
        mOnEndInsertAction = onEndAction;
    }

    protected void unsafeSetOnDeleteAnimationUpdate(Consumer<Float> onDeleteAnimationUpdate) {
        mOnDeleteAnimationUpdate = onDeleteAnimationUpdate;
    }

    protected void unsafeSetOnInsertAnimationUpdate(Consumer<Float> onInsertAnimationUpdate) {
        mOnInsertAnimationUpdate = onInsertAnimationUpdate;
    }

    public Consumer<Float> getOnDeleteAnimationUpdate() {
        return mOnDeleteAnimationUpdate;
    }

    public Consumer<Float> getOnInsertAnimationUpdate() {
        return mOnInsertAnimationUpdate;
    }

    public Consumer<List<IndexPath>> getOnStartDeleteAction() {
        return mOnStartDeleteAction;
    }

    public Consumer<List<IndexPath>> getOnEndDeleteAction() {
        return mOnEndDeleteAction;
    }

    public Consumer<List<IndexPath>> getOnStartInsertAction() {
        return mOnStartInsertAction;
    }

    public Consumer<List<IndexPath>> getOnEndInsertAction() {
        return mOnEndInsertAction;
    }

    /**
     * A second call replaces the first list rather than adding to it, just like reloadIndexPaths
     * and insertIndexPaths.
     */
    public LayoutUpdateTransaction deleteIndexPaths(List<IndexPath> indexPaths) {
        if (indexPaths == null) {
            throw new IllegalArgumentException("IndexPaths are null");
        }
        mDeletedIndexPaths = indexPaths;
        return this;
    }

    public LayoutUpdateTransaction insertIndexPaths(List<IndexPath> indexPaths) {
        if (indexPaths == null) {
            throw new IllegalArgumentException("IndexPaths are null");
        }
        mInsertedIndexPaths = indexPaths;
        return this;
    }

    public LayoutUpdateTransaction reloadIndexPaths(List<IndexPath> indexPaths) {
        if (indexPaths == null) {
            throw new IllegalArgumentException("IndexPaths are null");
        }
        mReloadedIndexPaths = indexPaths;
        return this;
    }

    /**
     * The update callbacks receive the frame's fraction before onFinish runs, so the final frame
     * at 1 is delivered before the end actions.
     */
    private void onAnimationUpdate(ValueAnimator animation) {
        onAnimationUpdate(animation.getAnimatedFraction());
        if (animation.getAnimatedFraction() >= 1f) {
            onFinish();
        }
    }

    /**
     * The delete and insert callbacks receive the same fraction; a callback that is null is
     * skipped.
     */
    private void onAnimationUpdate(float fraction) {
        if (mOnDeleteAnimationUpdate != null) {
            mOnDeleteAnimationUpdate.accept(fraction);
        }
        if (mOnInsertAnimationUpdate != null) {
            mOnInsertAnimationUpdate.accept(fraction);
        }
    }

    /**
     * The end actions run in the same order as the start actions: the delete action first, then
     * the insert action. Each receives the list that commit sorted.
     */
    private void onFinish() {
        if (mFinished) {
            return;
        }

        if (mOnEndDeleteAction != null) {
            mOnEndDeleteAction.accept(mDeletedIndexPaths);
        }

        if (mOnEndInsertAction != null) {
            mOnEndInsertAction.accept(mInsertedIndexPaths);
        }

        onUpdateFinished();
        mFinished = true;
    }

    /**
     * If the animator was never started, this runs the whole sequence synchronously: onStart, one
     * update at fraction 1, then onFinish. If the animator is running below 1, end() makes it
     * deliver its final value through the update listener, which reaches onFinish. In every other
     * case it does nothing.
     */
    public void finishImmediately() {
        ensureCommitted();
        if (!mAnimator.isStarted()) {
            onStart();
            onAnimationUpdate(1);
            onFinish();
        } else {
            if (mAnimator.isRunning() && mAnimator.getAnimatedFraction() < 1f) {
                mAnimator.end();
            }
        }
    }

    /**
     * Must run before start. The paths are read from the provider at their positions after the
     * update, so the provider is expected to already contain the new data.
     */
    protected void commit() {
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Batch updates must be performed on the main thread.");
        }
        ensureNotCommitted();
        mCommitted = true;

        // Sorting must happen before the reload mapping, because destinationReloadedPaths expects
        // the inserts in ascending order. The sort relies on IndexPath being Comparable.
        Collections.sort(mReloadedIndexPaths);
        Collections.sort(mDeletedIndexPaths);
        Collections.sort(mInsertedIndexPaths);

        // For example, a reload at (0,5) with a delete at (0,1) maps to (0,4). The item stored
        // under (0,5) is then the one the provider now holds at (0,4).
        Map<IndexPath, IndexPath> reloadIndexPathsMap = mapSourceReloadPathsToDest();
        mReloadedItems = Maps.newHashMap();
        for (IndexPath srcIndexPath : mReloadedIndexPaths) {
            IndexPath destIndexPath = reloadIndexPathsMap.get(srcIndexPath);
            Item item = getContentProvider().getItemAt(destIndexPath);
            mReloadedItems.put(srcIndexPath, item);
        }

        mInsertedItems = Maps.newHashMap();
        for (IndexPath indexPath : mInsertedIndexPaths) {
            // Insert paths already refer to positions after the update, so they are looked up
            // directly without any mapping.
            Item item = getContentProvider().getItemAt(indexPath);
            mInsertedItems.put(indexPath, item);
        }
    }

    /**
     * Moves each reload path to its position after the update, counting only deletes and inserts
     * in the same section. Each delete at or before the item moves it up one; each insert at or
     * before its shifted position moves it down one. Example: reload (0,5) with deletes (0,1),(0,3)
     * and insert (0,7) gives (0,3). Deletes compare with the original item index; inserts, taken in
     * ascending order, compare with the index already shifted.
     */
    private List<IndexPath> destinationReloadedPaths() {
        List<IndexPath> reloadedIndexPaths = Lists.newArrayList();
        for (IndexPath indexPath : mReloadedIndexPaths) {
            IndexPath newIndexPath = new IndexPath(indexPath.getSection(), indexPath.getItem());

            for (IndexPath deleteIndexPath : mDeletedIndexPaths) {
                // The comparison uses the original index, not the shifted one, so the order of the
                // deletes does not change the result.
                if (deleteIndexPath.getSection() == indexPath.getSection() && deleteIndexPath.getItem() <= indexPath.getItem()) {
                    newIndexPath = new IndexPath(indexPath.getSection(), newIndexPath.getItem() - 1);
                }
            }

            for (IndexPath insertIndexPath : mInsertedIndexPaths) {
                // The comparison uses the shifted index, so each insert raises the threshold for
                // the next. With inserts (0,2) and (0,3), a reload at (0,2) goes to 3 and then to
                // 4.
                if (insertIndexPath.getSection() == indexPath.getSection() && insertIndexPath.getItem() <= newIndexPath.getItem()) {
                    newIndexPath = new IndexPath(indexPath.getSection(), newIndexPath.getItem() + 1);
                }
            }

            reloadedIndexPaths.add(newIndexPath);
        }

        if (reloadedIndexPaths.size() != mReloadedIndexPaths.size()) {
            throw new IllegalStateException("Transformed reloaded paths size does not match that of source.");
        }

        return reloadedIndexPaths;
    }

    /**
     * Pairs each source path with the destination at the same position in the list. Duplicate
     * source paths collapse into a single map entry.
     */
    private Map<IndexPath, IndexPath> mapSourceReloadPathsToDest() {
        List<IndexPath> srcIndexPaths = mReloadedIndexPaths;
        List<IndexPath> destIndexPaths = destinationReloadedPaths();

        Map<IndexPath, IndexPath> indexPathMap = Maps.newHashMap();
        for (int i = 0; i < srcIndexPaths.size(); i++) {
            indexPathMap.put(srcIndexPaths.get(i), destIndexPaths.get(i));
        }

        return indexPathMap;
    }

    private void ensureNotCommitted() {
        if (mCommitted) {
            throw new IllegalStateException("UpdateTransaction already committed");
        }
    }

    private void ensureCommitted() {
        if (!mCommitted) {
            throw new IllegalStateException("UpdateTransaction not committed");
        }
    }

    /**
     * Applies the reloads, then the deletes, then the inserts, calling each start callback right
     * after its hook. Because of ensureCommitted, this throws if commit has not run.
     */
    private void onStart() {
        ensureCommitted();

        reloadItemsAtIndexPaths(mReloadedIndexPaths, mReloadedItems);

        deleteItemsAtIndexPaths(mDeletedIndexPaths);
        if (mOnStartDeleteAction != null) {
            mOnStartDeleteAction.accept(mDeletedIndexPaths);
        }

        insertItemsAtIndexPaths(mInsertedIndexPaths, mInsertedItems);
        if (mOnStartInsertAction != null) {
            mOnStartInsertAction.accept(mInsertedIndexPaths);
        }
    }

    /**
     * onStart runs before the animator starts, so the hooks have applied every change before the
     * first frame is delivered.
     */
    protected void start() {
        onStart();
        mAnimator.start();
    }

    /**
     * Called once from onFinish, after both end callbacks; by default it does nothing.
     */
    protected void onUpdateFinished() {
    }

    private void reloadItemsAtIndexPaths(List<IndexPath> indexPaths, Map<IndexPath, Item> itemsMap) {
        onReloadItemsAtIndexPaths(indexPaths, itemsMap);
    }

    private void deleteItemsAtIndexPaths(List<IndexPath> indexPaths) {
        onDeleteItemsAtIndexPaths(indexPaths);
    }

    private void insertItemsAtIndexPaths(List<IndexPath> indexPaths, Map<IndexPath, Item> itemsMap) {
        onInsertItemsAtIndexPaths(indexPaths, itemsMap);
    }

    /**
     * Queried only in commit, to get the items to reload and insert.
     */
    protected abstract ContentProvider<Item, Header, Gutter> getContentProvider();

    /**
     * The reload map is keyed by the paths from before the update, matching indexPaths, while its
     * values come from the positions after the update.
     */
    protected abstract void onReloadItemsAtIndexPaths(List<IndexPath> indexPaths, Map<IndexPath, Item> itemsMap);
    protected abstract void onDeleteItemsAtIndexPaths(List<IndexPath> indexPaths);
    protected abstract void onInsertItemsAtIndexPaths(List<IndexPath> indexPaths, Map<IndexPath, Item> itemsMap);
}
