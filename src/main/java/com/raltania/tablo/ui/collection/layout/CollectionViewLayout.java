/*
 * Builds and holds the on-screen attributes for a collection view's content items, headers and
 * gutters. The subclass supplies one ViewAttributes per element through the abstract hooks, and
 * this class keeps them in per-kind ViewAttributeState objects. prepareLayout first forces any
 * running batch update to finish, then rebuilds all three sets from the content provider. The sets
 * answer lookups by index path or rectangle, and measure() caches their bounding size. Batch
 * updates are LayoutUpdateTransaction objects: they are queued in the order they are begun,
 * committed on the main thread and run one at a time. Their callbacks reload, delete or insert
 * content attributes, renumber each section and drop the cached size.
 */
package com.raltania.tablo.ui.collection.layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.raltania.common.IndexPath;
import com.raltania.tablo.ui.collection.BatchUpdateException;
import com.raltania.tablo.ui.collection.CollectionView;
import com.raltania.tablo.ui.collection.ContentProvider;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CollectionViewLayout<Item, Header, Gutter> {
  private static final String TAG = CollectionViewLayout.class.getSimpleName();
  /**
   * Shared, unmodifiable result for state classes that match no attribute set, so callers must not
   * add to it.
   */
  private static final List<ViewAttributes> EMPTY_ATTRIBUTES_LIST = Collections.unmodifiableList(Lists.newArrayList());

  /** List of content (i.e. normal) view attributes. */
  private final List<ViewAttributes> mContentAttributesSet = Lists.newArrayList();

  /**
   * Held weakly so the layout does not keep its view alive. Every accessor here copes with get()
   * returning null once the view is collected.
   */
  private final WeakReference<CollectionView<Item, Header, Gutter>> mCollectionViewWeakReference;
  /**
   * Transactions in the order they were begun. beginBatchUpdates allows only the tail to be
   * uncommitted, and the head is polled only once it is committed.
   */
  private LinkedList<LayoutUpdateTransaction<Item, Header, Gutter>> mUpdateTransactions;
  /**
   * The transaction currently running. It is null between transactions and is cleared in
   * onUpdateFinished before the next one is started.
   */
  private LayoutUpdateTransaction<Item, Header, Gutter> mActiveUpdateTransaction;
  /**
   * When true, transactions taken from the queue are finished at once instead of started.
   * finishPendingUpdates sets it, and it is cleared once nothing more can be dequeued.
   */
  private boolean mShouldFinishUpdatesImmediately;
  /**
   * Result of onMeasureLayout. prepareLayout and every transaction callback that changes content
   * set it back to null.
   */
  private Size mCachedSize;

  /** Set of all normal elements */
  private ViewAttributeState mNormalAttributes;
  /**
   * One gutter per section, keyed by the path (section, 0). Empty while gutters are disabled.
   */
  private ViewAttributeState mGutterAttributes;
  /**
   * One header per provider header, keyed by the path (0, i), independent of the section count.
   * Empty while headers are disabled.
   */
  private ViewAttributeState mHeaderAttributes;
  /**
   * True from deleteItemsAtIndexPaths until the end-delete callback calls removeDeletedAttributes.
   * A second deletion started in between throws.
   */
  private boolean mPerformingDeletion;
  /**
   * Attributes taken out of the normal set by the current deletion, each in the Deleting state, so
   * they can still be queried by index path or rectangle. Stays null until the first deletion.
   */
  private ViewAttributeState mDeletedAttributes;

  /**
   * Both flags start false, so header and gutter lists stay empty until a setter enables them.
   */
  private boolean mGutterEnabled;
  private boolean mHeaderEnabled;

  public CollectionViewLayout(@NonNull CollectionView<Item, Header, Gutter> collectionView) {
    mCollectionViewWeakReference = new WeakReference<>(collectionView);
    mUpdateTransactions = Lists.newLinkedList();
  }

  @Nullable
  public ContentProvider<Item, Header, Gutter> getContentProvider() {
    // Null either when the view has been collected or when the view returns no provider.
    // prepareLayout treats null as nothing to lay out.
    CollectionView<Item, Header, Gutter> collectionView = mCollectionViewWeakReference.get();
    if (collectionView != null) {
      return collectionView.getContentProvider();
    } else {
      return null;
    }
  }

  public CollectionView<Item, Header, Gutter> getCollectionView() {
    return mCollectionViewWeakReference.get();
  }

  public void requestLayout() {
    CollectionView<Item, Header, Gutter> collectionView = mCollectionViewWeakReference.get();
    if (collectionView != null) {
      collectionView.requestLayout();
    }
  }

  /**
   * Order matters: the active transaction is finished first so it completes against the old
   * attributes before they are replaced. Content is built before headers and gutters, and
   * setNormalAttributes runs the onContentAttributesCreated hook on it.
   */
  public void prepareLayout() {
    finishPendingUpdates();

    // Without a provider the previous attribute sets, and the cached size, are left untouched.
    if (getContentProvider() == null) {
      return;
    }

    List<ViewAttributes> contentAttributes = createContentAttributes();
    setNormalAttributes(new ViewAttributeState(contentAttributes));

    List<ViewAttributes> headerAttributes = createHeaderAttributes();
    mHeaderAttributes = new ViewAttributeState(headerAttributes);

    List<ViewAttributes> gutterAttributes = createGutterAttributes();
    mGutterAttributes = new ViewAttributeState(gutterAttributes);

    // Forces the next measure() to recompute from the new sets.
    mCachedSize = null;
  }

  @NonNull
  protected ViewAttributeState getViewAttributeState(@NonNull Class<? extends ViewAttributes.State> state) {
    // Matches when state is Deleting or any supertype of it. Every other class, including Normal,
    // Reloading and Inserting, reads the normal set.
    if (state.isAssignableFrom(ViewAttributes.State.Deleting.class)) {
      return mDeletedAttributes;
    } else {
      return mNormalAttributes;
    }
  }

  public boolean isGutterEnabled() {
    return mGutterEnabled;
  }

  /**
   * Passing the current value does nothing. Any change rebuilds all attribute sets, then asks the
   * view to lay out again.
   */
  public void setGutterEnabled(boolean gutterEnabled) {
    if (gutterEnabled != mGutterEnabled) {
      mGutterEnabled = gutterEnabled;
      prepareLayout();
      requestLayout();
    }
  }

  public boolean isHeaderEnabled() {
    return mHeaderEnabled;
  }

  public void setHeaderEnabled(boolean headerEnabled) {
    if (headerEnabled != mHeaderEnabled) {
      mHeaderEnabled = headerEnabled;
      prepareLayout();
      requestLayout();
    }
  }

  public IndexPath getHighestIndexPath() {
    return getViewAttributeState(ViewAttributes.State.Normal.class).getHighestIndexPath();
  }

  /**
   * Counts content elements only; headers and gutters are not included.
   */
  public int getAttributeCount() {
    return getViewAttributeState(ViewAttributes.State.Normal.class).listAttributes().size();
  }

  public int getSectionCount() {
    return getViewAttributeState(ViewAttributes.State.Normal.class).getSectionCount();
  }

  public int getItemCountForSection(int section) {
    return getViewAttributeState(ViewAttributes.State.Normal.class).getItemCountForSection(section);
  }

  /**
   * Computed lazily and reused until a rebuild or an update clears mCachedSize.
   */
  public Size measure() {
    if (mCachedSize == null) {
      mCachedSize = onMeasureLayout();
    }

    return mCachedSize;
  }

  /**
   * The width is the largest right edge and the height the largest bottom edge over content,
   * header and gutter attributes; deleted attributes are ignored. Because both start at 0, an
   * empty layout measures 0 by 0. For example, an item at x 10 with width 50 and height 20 plus a
   * header at x 70 with width 30 gives Size(100, 20).
   */
  protected Size onMeasureLayout() {
    if (getContentProvider() == null) {
      throw new IllegalStateException("Attempted to measure layout before setting a content provider");
    }

    List<ViewAttributes> attributes = Lists.newArrayList();
    attributes.addAll(mNormalAttributes.listAttributes());
    attributes.addAll(mHeaderAttributes.listAttributes());
    attributes.addAll(mGutterAttributes.listAttributes());

    int maxRight = 0;
    int maxBot = 0;

    for (ViewAttributes viewAttributes : attributes) {
      int currentRight = viewAttributes.getX() + viewAttributes.getWidth();
      int currentBot = viewAttributes.getY() + viewAttributes.getHeight();

      if (currentRight > maxRight) {
        maxRight = currentRight;
      }

      if (currentBot > maxBot) {
        maxBot = currentBot;
      }
    }

    return new Size(maxRight, maxBot);
  }

  private void setNormalAttributes(@NonNull ViewAttributeState normalAttributes) {
    // Assigned before the hook runs so that anything the hook reaches through this layout already
    // sees the new state. The hook's return value then replaces it.
    mNormalAttributes = normalAttributes;
    mNormalAttributes = onContentAttributesCreated(normalAttributes);
  }

  /**
   * Default keeps the state as built. A subclass may adjust it or return a different state.
   */
  protected ViewAttributeState onContentAttributesCreated(ViewAttributeState normalAttributes) {
    return normalAttributes;
  }

  @NonNull
  protected List<ViewAttributes> onCreateHeaderAttributes() {
    ContentProvider<Item, Header, Gutter> contentProvider = getContentProvider();
    List<ViewAttributes> headerAttributes = Lists.newArrayList();

    // When disabled the provider is not queried at all.
    if (!isHeaderEnabled()) {
      return headerAttributes;
    }

    int headerCount = contentProvider.getHeaderCount();

    for (int i = 0; i < headerCount; i++) {
      Header header = contentProvider.getHeaderAt(i);
      // Header i always gets the path (0, i), whatever the section count.
      headerAttributes.add(createHeaderAttributesForIndexPath(new IndexPath(0, i), header));
    }

    return headerAttributes;
  }

  @NonNull
  protected List<ViewAttributes> onCreateGutterAttributes() {
    ContentProvider<Item, Header, Gutter> contentProvider = getContentProvider();
    List<ViewAttributes> gutterAttributes = Lists.newArrayList();

    if (!isGutterEnabled()) {
      return gutterAttributes;
    }

    int sectionCount = contentProvider.getSectionCount();

    // Gutters follow the section count, not the header count, one per section at item 0.
    for (int i = 0; i < sectionCount; i++) {
      Gutter gutter = contentProvider.getGutterAt(i);
      gutterAttributes.add(createGutterAttributesForIndexPath(new IndexPath(i, 0), gutter));
    }

    return gutterAttributes;
  }

  /**
   * Walks sections, then items, so the list comes out sorted by index path. For example, sections
   * holding 2 items and 1 item give (0,0), (0,1), (1,0).
   */
  @NonNull
  protected List<ViewAttributes> onCreateContentAttributes() {
    ContentProvider<Item, Header, Gutter> contentProvider = getContentProvider();
    List<ViewAttributes> attributesSet = Lists.newArrayList();

    int sectionCount = contentProvider.getSectionCount();

    for (int s = 0; s < sectionCount; s++) {
      int sectionItemCount = contentProvider.getItemCountForSection(s);
      for (int i = 0; i < sectionItemCount; i++) {
        IndexPath indexPath = new IndexPath(s, i);
        attributesSet.add(onCreateContentAttributesForIndexPath(indexPath, contentProvider.getItemAt(indexPath)));
      }
    }

    return attributesSet;
  }

  /**
   * Must return non-null attributes placed for the given path. It is also called with a new path
   * whenever an element is renumbered, reusing its view data as the item.
   */
  @NonNull
  protected abstract ViewAttributes onCreateContentAttributesForIndexPath(IndexPath indexPath, Item item);

  @NonNull
  protected abstract ViewAttributes onCreateHeaderAttributesForIndexPath(IndexPath indexPath, Header header);

  @NonNull
  protected abstract ViewAttributes onCreateGutterAttributesForIndexPath(IndexPath indexPath, Gutter gutter);

  /**
   * The three create methods reject a null list from the overridable hooks with
   * IllegalStateException rather than storing it.
   */
  @NonNull
  private List<ViewAttributes> createContentAttributes() {
    List<ViewAttributes> attributesSet = onCreateContentAttributes();
    if (attributesSet == null) {
      throw new IllegalStateException("Content attribute list must not be null.");
    }

    return attributesSet;
  }

  @NonNull
  private List<ViewAttributes> createHeaderAttributes() {
    List<ViewAttributes> attributesSet = onCreateHeaderAttributes();
    if (attributesSet == null) {
      throw new IllegalStateException("Header attribute list must not be null.");
    }

    return attributesSet;
  }

  @NonNull
  private List<ViewAttributes> createGutterAttributes() {
    List<ViewAttributes> attributesSet = onCreateGutterAttributes();
    if (attributesSet == null) {
      throw new IllegalStateException("Gutter attribute list must not be null.");
    }

    return attributesSet;
  }

  /**
   * Every content attribute this class creates, whether on rebuild, reload, insert or renumbering,
   * goes through this method.
   */
  @NonNull
  private ViewAttributes createContentAttributesForIndexPath(IndexPath indexPath, Item item) {
    return onCreateContentAttributesForIndexPath(indexPath, item);
  }

  @NonNull
  private ViewAttributes createHeaderAttributesForIndexPath(IndexPath indexPath, Header header) {
    return onCreateHeaderAttributesForIndexPath(indexPath, header);
  }

  @NonNull
  private ViewAttributes createGutterAttributesForIndexPath(IndexPath indexPath, Gutter gutter) {
    return onCreateGutterAttributesForIndexPath(indexPath, gutter);
  }

  public ViewAttributes attributesForIndexPath(IndexPath indexPath) {
    return attributesForIndexPath(indexPath, ViewAttributes.Type.CONTENT);
  }

  /**
   * Only IndexOutOfBoundsException from the state lookup becomes null; any other exception still
   * propagates.
   */
  public ViewAttributes attributesForIndexPathOrNull(IndexPath indexPath) {
    try {
      return attributesForIndexPath(indexPath, ViewAttributes.Type.CONTENT);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  public ViewAttributes attributesForIndexPath(IndexPath indexPath, ViewAttributes.Type type) {
    switch (type) {
      case GUTTER:
        return mGutterAttributes.getAttributesForPath(indexPath);
      case HEADER:
        return mHeaderAttributes.getAttributesForPath(indexPath);
      case CONTENT:
        return mNormalAttributes.getAttributesForPath(indexPath);
      default:
        throw new IllegalArgumentException("Unknown ViewAttributes.Type: " + type);
    }
  }

  /**
   * Returns all normal attributes that are visible in the specified rectangle.
   */
  @NonNull
  public List<ViewAttributes> contentAttributesForRect(int x, int y, int width, int height) {
    return contentAttributesForRect(x, y, width, height, ViewAttributes.State.Normal.class);
  }

  /**
   * Returns all attributes of the specified state that are visible in the specified rectangle.
   */
  @NonNull
  public List<ViewAttributes> contentAttributesForRect(int x, int y, int width, int height, @NonNull Class<? extends ViewAttributes.State> state) {
    return getContentAttributesForRect(x, y, width, height, state);
  }

  @NonNull
  private List<ViewAttributes> getContentAttributesForRect(int x, int y, int width, int height, @NonNull Class<? extends ViewAttributes.State> state) {
    ViewAttributeState viewAttributeState = null;
    // Reloading attributes live in the normal set, so Normal and Reloading, or any supertype of
    // them, read it. Any other state class, such as Inserting, gets the shared empty list.
    if (state.isAssignableFrom(ViewAttributes.State.Normal.class)
        || state.isAssignableFrom(ViewAttributes.State.Reloading.class)) {
      viewAttributeState = mNormalAttributes;
    } else if (state.isAssignableFrom(ViewAttributes.State.Deleting.class)) {
      viewAttributeState = mDeletedAttributes;
    }

    if (viewAttributeState == null) {
      return EMPTY_ATTRIBUTES_LIST;
    }

    return getAttributesForRect(viewAttributeState, x, y, width, height);
  }

  public List<ViewAttributes> gutterAttributesForElementsInRect(int x, int y, int width, int height) {
    return getAttributesForRect(mGutterAttributes, x, y, width, height);
  }

  public List<ViewAttributes> headerAttributesForElementsInRect(int x, int y, int width, int height) {
    return getAttributesForRect(mHeaderAttributes, x, y, width, height);
  }

  /**
   * Linear scan over every attribute in the set. Each call returns a new list in the set's listing
   * order.
   */
  private List<ViewAttributes> getAttributesForRect(ViewAttributeState viewAttributeState,
                                                    int x, int y, int width, int height) {
    List<ViewAttributes> result = Lists.newArrayList();
    List<ViewAttributes> potentialMatches = viewAttributeState.listAttributes();

    for (ViewAttributes candidate : potentialMatches) {
      if (attributesAreInRect(candidate, x, y, width, height)) {
        result.add(candidate);
      }
    }

    return result;
  }

  /**
   * The overlap test includes edges, so a candidate starting at x 100 matches a rectangle at x 0
   * with width 100. Headers are matched on the horizontal overlap alone, gutters on the vertical
   * overlap alone, and content needs both.
   */
  protected boolean attributesAreInRect(ViewAttributes candidate, int x, int y, int width, int height) {
    boolean isXMatch = candidate.getEndX() >= x && candidate.getX() <= (x + width);
    boolean isYMatch = candidate.getEndY() >= y && candidate.getY() <= (y + height);

    switch (candidate.getType()) {
      case HEADER:
        return isXMatch;
      case GUTTER:
        return isYMatch;
      case CONTENT:
        return isXMatch && isYMatch;
      default:
        throw new IllegalArgumentException("Unknown ViewAttributes.Type: " + candidate.getType());
    }
  }

  public List<ViewAttributes> contentAttributesForSection(int section) {
    return mNormalAttributes.listAttributesForSection(section);
  }

  /**
   * Reads the set built by the current deletion, which is empty after removeDeletedAttributes and
   * null before any deletion.
   */
  public ViewAttributes deletedContentAttributesForIndexPath(IndexPath indexPath) {
    return contentAttributesForIndexPath(mDeletedAttributes, indexPath);
  }

  public ViewAttributes contentAttributesForIndexPath(IndexPath indexPath) {
    return contentAttributesForIndexPath(mNormalAttributes, indexPath);
  }

  @Nullable
  private ViewAttributes contentAttributesForIndexPath(ViewAttributeState viewAttributeState, IndexPath indexPath) {
    return viewAttributeState.getAttributesForPath(indexPath);
  }

  public ViewAttributes gutterAttributesForIndexPath(IndexPath indexPath) {
    return mGutterAttributes.getAttributesForPath(indexPath);
  }

  public ViewAttributes headerAttributesForIndexPath(IndexPath indexPath) {
    return mHeaderAttributes.getAttributesForPath(indexPath);
  }

  /**
   * Null whenever no transaction is running.
   */
  @Nullable
  public LayoutUpdateTransaction getActiveUpdateTransaction() {
    return mActiveUpdateTransaction;
  }

  /**
   * Gets an {@link LayoutUpdateTransaction} to begin batch updates to the layout.
   * @param elementAnimationDuration passed on to the created transaction
   * @return an {@link LayoutUpdateTransaction} on which to make uncommitted updates.
   */
  public LayoutUpdateTransaction<Item, Header, Gutter> beginBatchUpdates(long elementAnimationDuration) {
    // At most one uncommitted transaction may exist, and it is always the tail of the queue.
    if (mUpdateTransactions.size() > 0 && !mUpdateTransactions.peekLast().isCommitted()) {
      throw new BatchUpdateException("Uncommitted batch updates. Commit transaction before beginning another.");
    }

    // The anonymous subclass routes the transaction's callbacks into this layout's private
    // mutators. Every content change drops the cached size.
    LayoutUpdateTransaction<Item, Header, Gutter> updateTransaction =
        new LayoutUpdateTransaction<Item, Header, Gutter>(elementAnimationDuration) {

          @Override
          protected ContentProvider<Item, Header, Gutter> getContentProvider() {
            return CollectionViewLayout.this.getContentProvider();
          }

          @Override
          protected void onReloadItemsAtIndexPaths(List<IndexPath> indexPaths,
                                                   Map<IndexPath, Item> newItems) {
            CollectionViewLayout.this.reloadItemsAtIndexPaths(indexPaths, newItems);
            mCachedSize = null;
          }

          @Override
          protected void onDeleteItemsAtIndexPaths(List<IndexPath> indexPaths) {
            CollectionViewLayout.this.deleteItemsAtIndexPaths(indexPaths);
            mCachedSize = null;
          }

          @Override
          protected void onInsertItemsAtIndexPaths(List<IndexPath> indexPaths,
                                                   Map<IndexPath, Item> newItems) {
            // After insertion, every other normal item is reloaded from its own view data and the
            // headers are rebuilt, so the new attributes are recreated in the Reloading state.
            CollectionViewLayout.this.insertItemsAtIndexPaths(indexPaths, newItems);
            reloadAllNormalItems();
            reloadHeaders();
            mCachedSize = null;
          }

          @Override
          protected void onUpdateFinished() {
            super.onUpdateFinished();
            // Only the active transaction may report completion. Clearing it and then trying the
            // next one chains queued transactions one after another.
            if (!mActiveUpdateTransaction.equals(this)) {
              throw new IllegalStateException("The finished transaction is _not_ the active transaction.");
            }

            mActiveUpdateTransaction = null;

            executeNextBatchUpdateIfPossible();
          }
        };

    // With nothing running or queued, an earlier finish-immediately request is dropped so that
    // this new transaction animates normally.
    if (mActiveUpdateTransaction == null && mUpdateTransactions.size() < 1) {
      mShouldFinishUpdatesImmediately = false;
    }

    // Queued here but not run until commitBatchUpdates.
    mUpdateTransactions.offerLast(updateTransaction);

    return updateTransaction;
  }

  public void commitBatchUpdates(@NonNull final LayoutUpdateTransaction<Item, Header, Gutter> updates) {
    if (!UiUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Batch updates must be performed on the main thread.");
    }

    // Only the tail, the transaction returned by the latest beginBatchUpdates, can be committed.
    // An older or foreign transaction throws.
    if (mUpdateTransactions.size() < 1 || !mUpdateTransactions.peekLast().equals(updates)) {
      throw new BatchUpdateException("Attempted to commit unknown LayoutUpdateTransaction");
    }

    // Each wrapper runs the caller's original action first, if there was one, then the layout's
    // own step.
    Consumer<List<IndexPath>> onStartDelete = updates.getOnStartDeleteAction();
    updates.unsafeSetOnStartDeleteAction(new Consumer<List<IndexPath>>() {
      @Override
      public void accept(@NonNull List<IndexPath> indexPaths) {
        if (onStartDelete != null) {
          onStartDelete.accept(indexPaths);
        }
      }
    });

    Consumer<List<IndexPath>> onEndDelete = updates.getOnEndDeleteAction();
    updates.unsafeSetOnEndDeleteAction(new Consumer<List<IndexPath>>() {
      @Override
      public void accept(@NonNull List<IndexPath> indexPaths) {
        if (onEndDelete != null) {
          onEndDelete.accept(indexPaths);
        }

        // Clears the deleted set and the deletion flag. Without this step the next
        // deleteItemsAtIndexPaths would throw.
        removeDeletedAttributes();
      }
    });

    Consumer<List<IndexPath>> onEndInsert = updates.getOnEndInsertAction();
    updates.unsafeSetOnEndInsertAction(new Consumer<List<IndexPath>>() {
      @Override
      public void accept(@NonNull List<IndexPath> indexPaths) {
        if (onEndInsert != null) {
          onEndInsert.accept(indexPaths);
        }

        // Once the insert has ended, inserted and reloaded attributes go back to the Normal state.
        for (ViewAttributes attrs : mNormalAttributes.listAttributes()) {
          if (attrs.isInserting() || attrs.isReloading()) {
            attrs.setState(new ViewAttributes.State.Normal());
          }
        }
      }
    });

    updates.commit();

    // If an earlier transaction is still active, this one waits in the queue until that one
    // reports onUpdateFinished.
    executeNextBatchUpdateIfPossible();
  }

  private void executeNextBatchUpdateIfPossible() {
    // Transactions run strictly in the order they were begun. An uncommitted head stays queued
    // until it is committed.
    if (mActiveUpdateTransaction == null && mUpdateTransactions.size() > 0
        && mUpdateTransactions.peekFirst().isCommitted()) {
      mActiveUpdateTransaction = mUpdateTransactions.poll();

      // Under a finish-immediately request each dequeued transaction skips its animation. Because
      // finishing calls onUpdateFinished, the whole committed prefix of the queue drains at once.
      if (mShouldFinishUpdatesImmediately) {
        mActiveUpdateTransaction.finishImmediately();
      } else if (mActiveUpdateTransaction.isCommitted()) {
        mActiveUpdateTransaction.start();
      }
    } else {
      // Nothing could be dequeued, so the request ends here. With A active, B committed and C
      // uncommitted, prepareLayout finishes A and B immediately, and C will still animate once it
      // is committed.
      mShouldFinishUpdatesImmediately = false;
    }
  }

  /**
   * Sets the flag before finishing, so transactions chained from onUpdateFinished are finished
   * immediately too.
   */
  private void finishPendingUpdates() {
    mShouldFinishUpdatesImmediately = true;
    if (mActiveUpdateTransaction != null) {
      mActiveUpdateTransaction.finishImmediately();
    }
  }

  /**
   * Rebuilds every section, replacing each attribute whose path is listed with a fresh one in the
   * Reloading state that wraps the old attribute. All other attributes are kept as they are. A
   * path missing from newItems passes a null item to the hook. An empty list returns early and
   * leaves the state unchanged.
   */
  private void reloadItemsAtIndexPaths(@NonNull List<IndexPath> indexPaths,
                                       @NonNull Map<IndexPath, Item> newItems) {
    if (indexPaths.isEmpty()) {
      return;
    }

    // Duplicate paths collapse here, and membership checks need no list scan.
    Set<IndexPath> indexPathSet = Sets.newHashSet(indexPaths);
    Map<Integer, List<ViewAttributes>> replacementMap = Maps.newHashMap();

    for (Map.Entry<Integer, List<ViewAttributes>> entry : mNormalAttributes.getAttributes().entrySet()) {
      int currentSection = entry.getKey();
      List<ViewAttributes> currentAttributes = entry.getValue();
      createListAtKeyIfNeeded(currentSection, replacementMap);
      List<ViewAttributes> replacedAttributesList = replacementMap.get(currentSection);

      for (ViewAttributes currentAttribute : currentAttributes) {
        IndexPath currentIndexPath = currentAttribute.getIndexPath();
        if (indexPathSet.contains(currentIndexPath)) {
          Item reloadItem = newItems.get(currentIndexPath);
          ViewAttributes replacement = createContentAttributesForIndexPath(currentIndexPath, reloadItem);
          replacement.setState(new ViewAttributes.State.Reloading(currentAttribute));
          replacedAttributesList.add(replacement);
        } else {
          replacedAttributesList.add(currentAttribute);
        }
      }
    }

    // Consolidated without animation, so only the reloaded attributes carry the Reloading state.
    Map<Integer, List<ViewAttributes>> newAttributesMap = consolidateIndexPaths(replacementMap);
    setNormalAttributes(new ViewAttributeState(newAttributesMap));
  }

  /**
   * Example: with items (0,0) to (0,3), deleting (0,1) moves it to the deleted set. The remaining
   * (0,2) and (0,3) are recreated as (0,1) and (0,2) in the Reloading state.
   */
  private void deleteItemsAtIndexPaths(@NonNull List<IndexPath> indexPaths) {
    if (mPerformingDeletion) {
      throw new IllegalStateException("Cannot perform multiple deletions at once.");
    }

    mPerformingDeletion = true;
    List<ViewAttributes> deleteAttributesList = Lists.newArrayList();

    for (IndexPath indexPath : indexPaths) {
      ViewAttributes attrs = contentAttributesForIndexPath(indexPath);
      deleteAttributesList.add(attrs);
      // Marked before the deleted state is built, so that state holds Deleting attributes.
      attrs.setState(new ViewAttributes.State.Deleting());
    }

    removeDeletedContentAttributes(indexPaths);
    mDeletedAttributes = new ViewAttributeState(deleteAttributesList);

    // Asks for a layout pass so the deleting and shifted elements are laid out.
    requestLayout();
  }

  /**
   * Creates a new mapping without the deleted elements.
   */
  private void removeDeletedContentAttributes(@NonNull List<IndexPath> deletedIndexPaths) {
    Set<IndexPath> deletedIndexPathSet = Sets.newHashSet(deletedIndexPaths);
    Map<Integer, List<ViewAttributes>> replacementMap = Maps.newHashMap();

    for (Map.Entry<Integer, List<ViewAttributes>> entry : mNormalAttributes.getAttributes().entrySet()) {
      int currentSection = entry.getKey();
      List<ViewAttributes> currentAttributes = entry.getValue();
      createListAtKeyIfNeeded(currentSection, replacementMap);
      List<ViewAttributes> replacedAttributesList = replacementMap.get(currentSection);

      for (ViewAttributes currentAttribute : currentAttributes) {
        IndexPath currentIndexPath = currentAttribute.getIndexPath();
        if (deletedIndexPathSet.contains(currentIndexPath)) {
          continue;
        }

        replacedAttributesList.add(currentAttribute);
      }
    }

    // Animated consolidation gives shifted items a Reloading state that wraps their old position.
    Map<Integer, List<ViewAttributes>> newAttributesMap = consolidateIndexPaths(replacementMap, true);
    setNormalAttributes(new ViewAttributeState(newAttributesMap));
  }

  private void reloadHeaders() {
    List<ViewAttributes> headerAttributes = createHeaderAttributes();
    mHeaderAttributes = new ViewAttributeState(headerAttributes);
  }

  /**
   * Collects each attribute that is not inserting, reloading or deleting, with its current view
   * data cast to Item, and reloads it at its own path. This recreates it through the content hook
   * in the Reloading state.
   */
  private void reloadAllNormalItems() {
    Map<IndexPath, Item> newItems = Maps.newHashMap();
    List<ViewAttributes> allAttrs = mNormalAttributes.listAttributes();
    List<IndexPath> indexPathsToReload = Lists.newArrayList();
    for (ViewAttributes attrs : allAttrs) {
      if (!(attrs.isInserting() || attrs.isReloading() || attrs.isDeleting())) {
        newItems.put(attrs.getIndexPath(), (Item) attrs.getViewData());
        indexPathsToReload.add(attrs.getIndexPath());
      }
    }
    Collections.sort(indexPathsToReload);
    reloadItemsAtIndexPaths(indexPathsToReload, newItems);
  }

  /**
   * Removes all elements that are in a deleting state.
   */
  private void removeDeletedAttributes() {
    // Must be paired with an earlier deleteItemsAtIndexPaths; a call without one throws.
    if (!mPerformingDeletion) {
      throw new IllegalStateException("Cannot complete deletion, not currently performing one.");
    }

    mPerformingDeletion = false;
    // Replaced with an empty state rather than null, so lookups after a deletion find nothing
    // instead of failing.
    mDeletedAttributes = new ViewAttributeState(Maps.newHashMap());
  }

  /**
   * Inserts new elements, marked as inserting, at the given index paths in sorted order. Each
   * section is then consolidated so that the elements following an insertion are shifted and
   * marked for reload.
   */
  private void insertItemsAtIndexPaths(@NonNull List<IndexPath> indexPaths,
                                       @NonNull Map<IndexPath, Item> newItems) {
    // Sorts the caller's list in place. Ascending order matters because each insert goes at its
    // item index in a growing list. Inserting (0,1) and (0,3) into [a, b, c] gives [a, X, b, Y,
    // c], and consolidation then renumbers b to (0,2) and c to (0,4) as Reloading.
    Collections.sort(indexPaths);

    List<ViewAttributes> insertAttributesList = Lists.newArrayList();
    for (IndexPath indexPath : indexPaths) {
      Item item = newItems.get(indexPath);
      ViewAttributes attrs = createContentAttributesForIndexPath(indexPath, newItems.get(indexPath));
      attrs.setState(new ViewAttributes.State.Inserting());
      insertAttributesList.add(attrs);
    }

    // Handles a layout that has never been prepared by starting from an empty map.
    Map<Integer, List<ViewAttributes>> allAttrs = Maps
        .newHashMap(mNormalAttributes != null ? mNormalAttributes.getAttributes() : Maps.<Integer, List<ViewAttributes>>newHashMap());
    for (ViewAttributes attrs : insertAttributesList) {
      IndexPath indexPath = attrs.getIndexPath();
      createListAtKeyIfNeeded(indexPath.getSection(), allAttrs);
      // List.add throws IndexOutOfBoundsException if the item index exceeds the section's current
      // size.
      allAttrs.get(indexPath.getSection()).add(indexPath.getItem(), attrs);
    }

    // Each section is renumbered in place with animation, so items pushed back by an insertion end
    // up in the Reloading state.
    for (List<ViewAttributes> sectionAttrs : allAttrs.values()) {
      List<ViewAttributes> consolidatedList = consolidateIndexPaths(sectionAttrs, true);
      sectionAttrs.clear();
      sectionAttrs.addAll(consolidatedList);
    }

    setNormalAttributes(new ViewAttributeState(allAttrs));
  }

  private static void createListAtKeyIfNeeded(int createTo, @NonNull Map<Integer, List<ViewAttributes>> map) {
    // create an empty list for the section if needed
    if (!map.containsKey(createTo)) {
      map.put(createTo, Lists.<ViewAttributes>newArrayList());
    }
  }

  /**
   * Checks across all sections and throws on the first index path seen twice.
   */
  private static void validateUniqueness(@NonNull Map<Integer, List<ViewAttributes>> attributesMap) {
    Set<IndexPath> indexPathSet = Sets.newHashSet();
    for (List<ViewAttributes> sectionList : attributesMap.values()) {
      for (ViewAttributes attrs : sectionList) {
        if (indexPathSet.contains(attrs.getIndexPath())) {
          throw new IllegalStateException("Duplicate index paths: " + attrs.getIndexPath());
        } else {
          indexPathSet.add(attrs.getIndexPath());
        }
      }
    }
  }

  @NonNull
  private Map<Integer, List<ViewAttributes>> consolidateIndexPaths(@NonNull Map<Integer, List<ViewAttributes>> allAttrsMap) {
    return consolidateIndexPaths(allAttrsMap, false);
  }

  /**
   * Renumbers each section separately, keeping section keys even when their lists are empty, then
   * checks the whole map for duplicate paths.
   */
  @NonNull
  private Map<Integer, List<ViewAttributes>> consolidateIndexPaths(@NonNull Map<Integer, List<ViewAttributes>> allAttrsMap,
                                                                   boolean willAnimate) {
    Map<Integer, List<ViewAttributes>> consolidatedMap = Maps.newHashMap();
    for (Map.Entry<Integer, List<ViewAttributes>> entry : allAttrsMap.entrySet()) {
      int section = entry.getKey();
      List<ViewAttributes> sectionAttrs = entry.getValue();
      List<ViewAttributes> consolidatedList = consolidateIndexPaths(sectionAttrs, willAnimate);
      consolidatedMap.put(section, consolidatedList);
    }

    validateUniqueness(consolidatedMap);
    return consolidatedMap;
  }

  /**
   * Looks at a single section of items and ensures there are no gaps in the {@link IndexPath}
   * item parameters
   * @param willAnimate If changing the indexPath of a element, this should mark it for reload
   *                    during the transition.
   * @return A list of {@link ViewAttributes} in contiguous positions.
   */
  @NonNull
  private List<ViewAttributes> consolidateIndexPaths(@NonNull List<ViewAttributes> sectionAttrs,
                                                     boolean willAnimate) {
    if (sectionAttrs.size() < 1) {
      // No attrs
      return sectionAttrs;
    }

    // The first element fixes the section; any element from another section throws.
    int section = sectionAttrs.get(0).getIndexPath().getSection();
    List<ViewAttributes> consolidatedList = Lists.newArrayList();
    IndexPath previousIndex = null;
    for (ViewAttributes attrs : sectionAttrs) {
      IndexPath indexPath = attrs.getIndexPath();
      // The expected item index is the previous element's item plus one, starting at 0, so list
      // order alone decides numbering. For example, [(0,0), (0,2), (0,3)] becomes (0,0), (0,1),
      // (0,2).
      int index = 0;
      if (indexPath.getSection() != section) {
        throw new IllegalStateException("Attributes not in expected section (" + section + "): " + attrs);
      }

      if (previousIndex != null) {
        index = previousIndex.getItem() + 1;
      }

      IndexPath newIndex = new IndexPath(section, index);
      // Only elements whose path changes are recreated from their view data; unchanged elements
      // keep the same object and state.
      if (!newIndex.equals(attrs.getIndexPath())) {
        Item item = (Item) attrs.getViewData();
        ViewAttributes newAttrs =
            createContentAttributesForIndexPath(newIndex, item);
        // Without willAnimate the recreated attributes keep whatever state the content hook gave
        // them.
        if (willAnimate) {
          newAttrs.setState(new ViewAttributes.State.Reloading(attrs));
        }
        attrs = newAttrs;
      }
      previousIndex = attrs.getIndexPath();
      consolidatedList.add(attrs);
    }

    return consolidatedList;
  }

  /**
   * Immutable width and height, as returned by measure().
   */
  public static final class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
      mWidth = width;
      mHeight = height;
    }

    public int getWidth() {
      return mWidth;
    }

    public int getHeight() {
      return mHeight;
    }

    @Override
    public String toString() {
      return "Size(" + mWidth + ", " + mHeight + ")";
    }
  }
}
