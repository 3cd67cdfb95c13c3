/*
 * Computes and holds the on-screen geometry of a TV schedule grid: a header of date and time
 * labels, a left gutter with one cell per channel, and one content cell per time span. Each cell
 * is a ViewAttributes kept in an immutable ViewAttributeState snapshot, indexed by section and by
 * IndexPath. prepareLayout rebuilds the snapshots from the ScheduleView's content provider and the
 * TimeGrid, and turns times into pixels with Configuration sizes through xForDate. Batched edits
 * go through UpdateTransaction objects that are queued, committed and then run one at a time; each
 * applies reloads, deletions and insertions to the content snapshot, feeds a 0-to-1 animation
 * fraction to caller callbacks and, when done, starts the next committed one. The rect queries set
 * a load flag on cells for the visible area.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import android.animation.ValueAnimator;
import android.content.Context;

import androidx.core.util.Consumer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.raltania.common.IndexPath;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.livetv.schedule.exceptions.BatchUpdateException;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * setTimeGrid must run before any query, since xForDate, dateForX and the header builders read
 * mTimeGrid, and the snapshots stay null until prepareLayout has run once.
 */
public final class ScheduleViewLayout {

    /**
     * Shared results returned when no snapshot applies; the set is wrapped unmodifiable so callers
     * cannot add to it.
     */
    private static final Set<ViewAttributes> EMPTY_ATTRIBUTES_SET;
    private static final List<ViewAttributes> EMPTY_ATTRIBUTE_LIST;

    static {
        EMPTY_ATTRIBUTES_SET = Collections.unmodifiableSet(Sets.newHashSet());
        EMPTY_ATTRIBUTE_LIST = Lists.newArrayList();

    }

    /**
     * Held weakly so the layout does not keep its view alive; every use checks for null first.
     */
    private final WeakReference<ScheduleView> mScheduleViewRef;
    private final Set<ViewAttributes> mContentAttributesSet = Sets.newHashSet();
    /**
     * FIFO queue of transactions not yet run. beginBatchUpdates only appends after the tail is
     * committed, so every entry but the tail is committed; the running one is polled off into
     * mActiveUpdateTransaction.
     */
    private LinkedList<UpdateTransaction> mUpdateTransactions;
    private TimeGrid mTimeGrid;
    /**
     * Header puts date labels in section 0 and time labels in section 1; gutter has one cell per
     * channel with section as the channel index; normal holds content cells with section as
     * channel and item as span index; deleted holds cells that are animating out.
     */
    private ViewAttributeState mHeaderAttributes;
    private ViewAttributeState mGutterAttributes;
    private ViewAttributeState mNormalAttributes;
    private ViewAttributeState mDeletedAttributes;
    /**
     * Set by finishPendingUpdates so executeNextBatchUpdateIfPossible finishes queued transactions
     * synchronously instead of animating them; cleared by that method's else branch.
     */
    private boolean mShouldFinishUpdatesImmediately;
    /**
     * Transaction whose changes are applied and whose animation is in progress, or null when idle;
     * at most one at a time.
     */
    private UpdateTransaction mActiveUpdateTransaction;
    private final Configuration mConfiguration;

    public ScheduleViewLayout(final ScheduleView scheduleView) {
        // The default configuration reads its resources and dip conversions from the view's
        // context.
        this(scheduleView, new Configuration(scheduleView.getContext()));
    }

    public ScheduleViewLayout(final ScheduleView scheduleView, final Configuration configuration) {
        mScheduleViewRef = new WeakReference<>(scheduleView);
        mConfiguration = configuration;
        mUpdateTransactions = Lists.newLinkedList();
    }

    public void setTimeGrid(final TimeGrid timeGrid) {
        // Moving the time origin shifts every x coordinate, so all snapshots are rebuilt at once
        // and the view lays out again.
        mTimeGrid = timeGrid;
        prepareLayout();
        requestLayout();
    }

    public ScheduleContentProvider getContentProvider() {
        // Returns null once the weakly held view has been garbage collected.
        final ScheduleView view = mScheduleViewRef.get();
        if (view != null) {
            return view.getContentProvider();
        }
        return null;
    }

    public void requestLayout() {
        final ScheduleView view = mScheduleViewRef.get();
        if (view != null) {
            // Does nothing when the view is gone.
            view.requestLayout();
        }
    }

    public void prepareLayout() {
        // The thread check comes first so no snapshot or transaction is touched off the main
        // thread.
        if (!UiUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("PrepareLayout must only be called from the main thread.");
        }

        /*
         * Finish/apply any pending update transactions.
         */
        finishPendingUpdates();

        /*
         * Create ViewAttributes for the header, gutter, and main content.
         */
        final List<ViewAttributes> headerAttributes = createHeaderAttributes();
        final List<ViewAttributes> gutterAttributes = createGutterAttributes();
        final List<ViewAttributes> normalAttributes = createContentAttributes();

        /*
         * Replace the states.
         */
        mHeaderAttributes = new ViewAttributeState(headerAttributes);
        mGutterAttributes = new ViewAttributeState(gutterAttributes);
        // The deleted snapshot is left as it is; only the three snapshots built from the provider
        // are replaced.
        mNormalAttributes = new ViewAttributeState(normalAttributes);
    }

    public int xForDate(final Date date) {
        // Returns the pixel offset of a date from the grid start, relative to the content origin;
        // callers add gutter width, offsets and spacing. Example: with an hour width of 440 px the
        // millisecond width is 440 / 3,600,000, so a date 30 minutes after the start maps to
        // floor(1,800,000 × 0.000122…), about 220. Dates before the start give negative values,
        // which floor moves further from zero.
        return (int) Math.floor(DateUtil.intervalSinceDateMillis(mTimeGrid.getStart(), date) * mConfiguration.getMillisecondWidthPixels());
    }

    public Date dateForX(final int x) {
        // Inverse of xForDate: at the same scale 220 px gives about 1,800,000 ms after the grid
        // start. The division is truncated toward zero.
        final long offsetMillis = (int) (x / mConfiguration.getMillisecondWidthPixels());
        return DateUtil.dateByAddingInterval(mTimeGrid.getStart(), offsetMillis);
    }

    public UpdateTransaction getActiveUpdateTransaction() {
        return mActiveUpdateTransaction;
    }

    public UpdateTransaction beginBatchUpdates(final long animationDuration) {
        // Only one transaction may be open for configuration: if the newest queued one is not yet
        // committed this throws. The new transaction waits in the queue and does nothing until
        // commitBatchUpdates is called with it.
        if (mUpdateTransactions.size() > 0 && !mUpdateTransactions.peekLast().isCommitted()) {
            throw new BatchUpdateException("Uncommitted batch updates. Commit transaction before beginning another.");
        }
        final UpdateTransaction transaction = new UpdateTransaction(animationDuration);
        mUpdateTransactions.offerLast(transaction);
        return transaction;
    }

    public void commitBatchUpdates(final UpdateTransaction updateTransaction) {
        /*
         * Ensure the transaction is the most recently begun one.
         */
        if (mUpdateTransactions.size() < 1 || !mUpdateTransactions.peekLast().equals(updateTransaction)) {
            throw new BatchUpdateException("Attempted to commit unknown UpdateTransaction");
        }
        /*
         * Wrap the EndDelete and EndInsert Callbacks to shuffle ViewAttributes around after deletion animation completion.
         */
        final Consumer<List<IndexPath>> onEndDeleteAction = updateTransaction.getOnEndDeleteAction();
        updateTransaction.unsafeSetOnEndDeleteAction(new Consumer<List<IndexPath>>() {
            @Override
            public void accept(final List<IndexPath> indexPaths) {
                if (onEndDeleteAction != null) {
                    onEndDeleteAction.accept(indexPaths);
                }
                removeDeletedAttributes();
            }
        });
        // After the caller's end-insert callback, cells still marked Inserting in the content
        // snapshot are set back to Normal, so rect queries filtered by state treat them as
        // settled.
        final Consumer<List<IndexPath>> onEndInsertAction = updateTransaction.getOnEndInsertAction();
        updateTransaction.unsafeSetOnEndInsertAction(new Consumer<List<IndexPath>>() {
            @Override
            public void accept(final List<IndexPath> indexPaths) {
                if (onEndInsertAction != null) {
                    onEndInsertAction.accept(indexPaths);
                }

                for (final ViewAttributes viewAttributes : mNormalAttributes.listAttributes()) {
                    if (viewAttributes.isInserting()) {
                        viewAttributes.setState(new ViewAttributes.State.Normal());
                    }
                }
            }
        });
        /*
         * Commit the update transaction and attempt to execute it.
         */
        updateTransaction.commit();
        executeNextBatchUpdateIfPossible();
    }

    private void executeNextBatchUpdateIfPossible() {
        // Starts the queue head only when nothing is active and the head is committed. onFinish
        // calls this again, so committed transactions run one after another in the order they were
        // begun.
        if (mActiveUpdateTransaction == null && mUpdateTransactions.size() > 0 && mUpdateTransactions.peek().isCommitted()) {
            final UpdateTransaction updateTransaction = mUpdateTransactions.poll();
            mActiveUpdateTransaction = updateTransaction;
            // While a prepareLayout flush is pending, each queued transaction is run to completion
            // synchronously instead of animated; the flag is cleared only once nothing is active
            // and no committed transaction is queued next.
            if (mShouldFinishUpdatesImmediately) {
                mActiveUpdateTransaction.finishImmediately();
            } else if (updateTransaction.isCommitted()) {
                mActiveUpdateTransaction.start();
            }
        } else {
            mShouldFinishUpdatesImmediately = false;
        }
    }

    private void finishPendingUpdates() {
        // Ending the active transaction runs its onFinish, which calls
        // executeNextBatchUpdateIfPossible; with the flag set, each following committed
        // transaction is also finished synchronously, so committed work drains before this
        // returns. With nothing active, only the flag is set.
        mShouldFinishUpdatesImmediately = true;
        if (mActiveUpdateTransaction != null) {
            mActiveUpdateTransaction.finishImmediately();
        }
    }

    /*
     * Manipulation Methods.
     */
    private void reloadItemsAtIndexPaths(final List<IndexPath> indexPaths, final Map<IndexPath, TimeSpan> timeSpanMap) {
        // Rebuilds the content snapshot, giving every listed path a fresh ViewAttributes built
        // from the span captured at commit. The new entry carries the one it replaces inside its
        // Reloading state; paths not present in the snapshot are simply not matched.
        final Set<IndexPath> set = Sets.newHashSet(indexPaths);
        final Map<Integer, List<ViewAttributes>> attributesMap = Maps.newHashMap();

        /*
         * Iterate over each section.
         */
        for (final Map.Entry<Integer, List<ViewAttributes>> entry : mNormalAttributes.getAttributes().entrySet()) {
            final int section = entry.getKey();
            final List<ViewAttributes> attributesList = entry.getValue();
            createListAtKeyIfNeeded(section, attributesMap);

            final List<ViewAttributes> list = attributesMap.get(section);
            // Walking each section's list in order keeps every other cell in its position within
            // the section.
            for (final ViewAttributes attributes : attributesList) {
                final IndexPath path = attributes.getIndexPath();
                if (set.contains(path)) {
                    final ViewAttributes newAttributes = createContentAttributesForIndexPath(path, timeSpanMap.get(path));
                    newAttributes.setState(new ViewAttributes.State.Reloading(attributes));
                    list.add(newAttributes);
                } else {
                    list.add(attributes);
                }
            }
        }

        // Renumbering changes nothing when items are already contiguous; it also rejects duplicate
        // paths.
        final Map<Integer, List<ViewAttributes>> consolidated = consolidateIndexPaths(attributesMap);
        mNormalAttributes = new ViewAttributeState(consolidated);
    }

    private void deleteItemsAtIndexPaths(final List<IndexPath> indexPaths) {
        // Marks each listed cell Deleting and moves it from the content snapshot into
        // mDeletedAttributes, so it can still be drawn while it animates out. Every path must
        // exist in the content snapshot, or getAttributesForPath throws. The flag stays set until
        // the end-delete wrapper calls removeDeletedAttributes.
        if (mPerformingDeletion) {
            throw new IllegalStateException("Cannot perform multiple deletions at once.");
        }
        mPerformingDeletion = true;
        final List<ViewAttributes> deletingContentAttributes = Lists.newArrayList();
        for (final IndexPath indexPath : indexPaths) {
            final ViewAttributes attributes = contentAttributesForIndexPath(indexPath);
            deletingContentAttributes.add(attributes);
            attributes.setState(new ViewAttributes.State.Deleting());
        }
        // The cells are collected before removal because removal renumbers the remaining items,
        // after which these paths would point at other cells.
        removeDeletedContentAttributes(indexPaths);
        mDeletedAttributes = new ViewAttributeState(deletingContentAttributes);

        /* trigger a re-layout */
        requestLayout();
    }

    /**
     * Every existing section key is recreated before filtering, so a section that loses all its
     * cells stays as an empty list. Example: a section with items 0, 1, 2 and item 1 removed keeps
     * 0 and 2, which consolidation renumbers to 0 and 1.
     */
    public void removeDeletedContentAttributes(final List<IndexPath> indexPaths) {
        final Set<IndexPath> set = Sets.newHashSet(indexPaths);
        final Map<Integer, List<ViewAttributes>> attributesMap = Maps.newHashMap();
        /*
         * Iterate over each section.
         */
        for (final Map.Entry<Integer, List<ViewAttributes>> entry : mNormalAttributes.getAttributes().entrySet()) {
            final int section = entry.getKey();
            final List<ViewAttributes> attributesList = entry.getValue();
            createListAtKeyIfNeeded(section, attributesMap);
            
            final List<ViewAttributes> list = attributesMap.get(section);
            for (final ViewAttributes attributes : attributesList) {
                if (!set.contains(attributes.getIndexPath())) {
                    list.add(attributes);
                }
            }
        }
        final Map<Integer, List<ViewAttributes>> consolidated = consolidateIndexPaths(attributesMap);
        mNormalAttributes = new ViewAttributeState(consolidated);
    }

    private void removeDeletedAttributes() {
        // Reached through the end-delete wrapper installed by commitBatchUpdates. It closes the
        // deletion phase and empties the deleted snapshot, so contentAttributesForRect no longer
        // returns Deleting cells.
        if (!mPerformingDeletion) {
            throw new IllegalStateException("Cannot complete deletion, not currently performing one.");
        }
        mPerformingDeletion = false;
        mDeletedAttributes = new ViewAttributeState(Maps.<Integer, List<ViewAttributes>>newHashMap());
    }

    public void insertItemsAtIndexPaths(final List<IndexPath> indexPaths, final Map<IndexPath, TimeSpan> timeSpanMap) {
        // Sorts the caller's list in place in IndexPath's natural order, which fixes the order of
        // the add calls below. Each add at an item index shifts later entries of that section
        // right. Example: section [a, b, c] with inserts at items 1 and 3 becomes [a, n1, b, n3,
        // c], renumbered 0 to 4. An item index past the section's current size makes add throw.
        Collections.sort(indexPaths);
        final List<ViewAttributes> attributesList = Lists.newArrayList();

        for (final IndexPath indexPath : indexPaths) {
            final ViewAttributes attributes = createContentAttributesForIndexPath(indexPath, timeSpanMap.get(indexPath));
            attributes.setState(new ViewAttributes.State.Inserting());
            attributesList.add(attributes);
        }

        final ViewAttributeState state = mNormalAttributes;
        // The state is null only before the first prepareLayout; in that case the inserted cells
        // make up the whole map.
        final Map<Integer, List<ViewAttributes>> attributesMap = Maps.newHashMap(state != null ? state.getAttributes() : Maps.<Integer, List<ViewAttributes>>newHashMap());

        /*
         * Merge the new content attributes.
         */
        for (final ViewAttributes viewAttributes : attributesList) {
            final IndexPath indexPath = viewAttributes.getIndexPath();
            createListAtKeyIfNeeded(indexPath.getSection(), attributesMap);
            final List<ViewAttributes> section = attributesMap.get(indexPath.getSection());
            section.add(indexPath.getItem(), viewAttributes);
        }
        /*
         * Consolidate the index paths within each section.
         */
        for (final List<ViewAttributes> section : attributesMap.values()) {
            // Renumbers each touched or untouched section; the ViewAttributeState constructor then
            // rejects any duplicate path left over.
            final List<ViewAttributes> validated = consolidateIndexPaths(section);
            section.clear();
            section.addAll(validated);
        }
        mNormalAttributes = new ViewAttributeState(attributesMap);
    }

    private static void validateUniqueness(final Map<Integer, List<ViewAttributes>> attributesMap) {
        // Throws IllegalStateException on the first IndexPath seen twice across all sections; it
        // runs after map consolidation and again in every ViewAttributeState constructor.
        final Set<IndexPath> set = Sets.newHashSet();
        for (final List<ViewAttributes> list : attributesMap.values()) {
            for (final ViewAttributes attributes : list) {
                if (set.contains(attributes.getIndexPath())) {
                    throw new IllegalStateException("Duplicate index paths: " + attributes.getIndexPath());
                }
                set.add(attributes.getIndexPath());
            }
        }
    }

    private static Map<Integer, List<ViewAttributes>> consolidateIndexPaths(final Map<Integer, List<ViewAttributes>> attributesMap) {
        // Renumbers each section independently into a new map, keyed by the same sections.
        final Map<Integer, List<ViewAttributes>> sanitized = Maps.newHashMap();
        for (final Map.Entry<Integer, List<ViewAttributes>> entry : attributesMap.entrySet()) {
            final int section = entry.getKey();
            final List<ViewAttributes> attributesList = entry.getValue();
            final List<ViewAttributes> validated = consolidateIndexPaths(attributesList);
            sanitized.put(section, validated);
        }

        validateUniqueness(sanitized);
        return sanitized;
    }

    private static List<ViewAttributes> consolidateIndexPaths(final List<ViewAttributes> attributesList) {
        // Keeps the first entry's item index and gives each following entry the next integer,
        // closing gaps and overlaps left by removals or insertions. Example: items 0, 2, 5 become
        // 0, 1, 2; items 3, 4 stay 3, 4. An entry from a section other than the first entry's
        // throws, and an empty list is returned as it is. The value returned by adjustIndexPath
        // takes the place of the entry.
        if (attributesList.size() < 1) {
            return attributesList;
        }
        final int section = attributesList.get(0).getIndexPath().getSection();
        final List<ViewAttributes> validated = Lists.newArrayList();
        IndexPath previousIndexPath = null;

        for (final ViewAttributes attributes : attributesList) {
            ViewAttributes newAttributes = attributes;
            if (newAttributes.getIndexPath().getSection() != section) {
                throw new IllegalStateException("Attributes not in expected section (" + section + "): " + attributes);
            }
            if (previousIndexPath != null) {
                newAttributes = newAttributes.adjustIndexPath(new IndexPath(previousIndexPath.getSection(), previousIndexPath.getItem() + 1));
            }
            previousIndexPath = newAttributes.getIndexPath();
            validated.add(newAttributes);
        }
        return validated;
    }

    private static void createListAtKeyIfNeeded(final int key, final Map<Integer, List<ViewAttributes>> attributesMap) {
        // An existing list is kept, so entries already collected for that key are not lost.
        if (!attributesMap.containsKey(key)) {
            attributesMap.put(key, Lists.<ViewAttributes>newArrayList());
        }
    }

    private static Map<Integer, List<ViewAttributes>> indexBySection(final List<ViewAttributes> attributesList) {
        // Groups the cells by section and keeps their input order inside each group.
        final Map<Integer, List<ViewAttributes>> attributesMap = Maps.newHashMap();

        for (final ViewAttributes attributes : attributesList) {
            final int section = attributes.getIndexPath().getSection();
            createListAtKeyIfNeeded(section, attributesMap);
            attributesMap.get(section).add(attributes);
        }
        return attributesMap;
    }

    public List<ViewAttributes> normalAttributesForRect(final int x, final int y, final int width, final int height) {
        // Sets the load flag on every content cell for the viewport and returns the whole snapshot
        // list, not only the visible cells. The time range starts a gutter width left of x. Rows:
        // with y 300, details 200, header offset 2, half spacing 5 and row 50, minY = (300 − 207)
        // / 50 = 1; with height 500, maxY = 1 + 700 / 50 = 15. Math.max keeps minY from going
        // below 0.
        final ViewAttributeState state = mNormalAttributes;
        if (state != null) {
            final Date start = dateForX(x - mConfiguration.getGutterWidthPixels());
            final Date end = dateForX(x + width);

            final int minY = Math.max(0, (y - mConfiguration.getDetailsHeightPixels() - mConfiguration.getContentOffsetFromHeaderPixels() - mConfiguration.getHalfCellSpacingPixels())
                    / mConfiguration.getRowHeightPixels());
            final int maxY = minY + (height + mConfiguration.getDetailsHeightPixels()) / mConfiguration.getRowHeightPixels();
            for (ViewAttributes attributes : state.listAttributes()) {
                // Both sides are evaluated; a cell loads only when its channel row is within
                // [minY, maxY] and its span overlaps [start, end] by DateRange.rangesOverlap. The
                // cast needs every content cell's view data to be a TimeSpan.
                attributes.setShouldLoadView((attributes.getIndexPath().getSection() >= minY && attributes.getIndexPath().getSection() <= maxY) & DateRange
                        .rangesOverlap(start, end, ((TimeSpan) attributes.getViewData()).getStart(), ((TimeSpan) attributes.getViewData()).getEnd()));
            }
            return state.listAttributes();
        }
        return EMPTY_ATTRIBUTE_LIST;
    }

    public Set<ViewAttributes> contentAttributesForRect(final int x, final int y, final int width, final int height, final Class<? extends ViewAttributes.State> stateClass) {
        // A stateClass that Normal, Reloading or Inserting can be assigned to, meaning one of
        // those classes or a supertype such as State itself, selects the content snapshot. Only
        // Deleting selects the deleted snapshot, and anything else gives the empty set. Load flags
        // are set as in normalAttributesForRect, but only cells whose state is an instance of
        // stateClass are returned.
        final ViewAttributeState state;
        if (stateClass.isAssignableFrom(ViewAttributes.State.Normal.class) || stateClass.isAssignableFrom(ViewAttributes.State.Reloading.class) || stateClass
            .isAssignableFrom(ViewAttributes.State.Inserting.class)) {
            state = mNormalAttributes;
        } else if (stateClass.isAssignableFrom(ViewAttributes.State.Deleting.class)) {
            state = mDeletedAttributes;
        } else {
            state = null;
        }
        if (state == null) {
            return EMPTY_ATTRIBUTES_SET;
        } else {
            final Date start = dateForX(x - mConfiguration.getGutterWidthPixels());
            final Date end = dateForX(x + width);

            final int minY = Math.max(0, (y - mConfiguration.getDetailsHeightPixels() - mConfiguration.getContentOffsetFromHeaderPixels() - mConfiguration.getHalfCellSpacingPixels())
                    / mConfiguration.getRowHeightPixels());
            final int maxY = minY + (height + mConfiguration.getDetailsHeightPixels()) / mConfiguration.getRowHeightPixels();

            final Set<ViewAttributes> resultSet = Sets.newHashSet();
            for (ViewAttributes attributes : state.listAttributes()) {
                attributes.setShouldLoadView((attributes.getIndexPath().getSection() >= minY && attributes.getIndexPath().getSection() <= maxY) & DateRange
                        .rangesOverlap(start, end, ((TimeSpan) attributes.getViewData()).getStart(), ((TimeSpan) attributes.getViewData()).getEnd()));
                if (stateClass.isInstance(attributes.getState())) {
                    resultSet.add(attributes);
                }
            }
            return resultSet;
        }
    }

    public Set<ViewAttributes> gutterAttributesForElementsInRect(final int x, final int y, final int width, final int height) {
        // Every gutter cell is returned, and the flag marks those whose vertical extent touches
        // [minY, maxY]; x and width are not used. Example: y 300, details 200 and header 100 give
        // minY 200; height 500 gives maxY 900, so a cell at y 257 with height 40 loads.
        final Set<ViewAttributes> resultSet = Sets.newHashSet();
        resultSet.clear();

        final int minY = y - mConfiguration.getDetailsHeightPixels() + mConfiguration.getHeaderHeightPixels();
        final int maxY = minY + height + mConfiguration.getDetailsHeightPixels();

        for (final ViewAttributes attributes : mGutterAttributes.listAttributes()) {
            final int top = attributes.getY();
            final int bottom = attributes.getY() + attributes.getHeight();
            attributes.setShouldLoadView(top <= maxY && bottom >= minY);
            resultSet.add(attributes);
        }
        return resultSet;
    }

    public Set<ViewAttributes> headerAttributesForElementsInRect(final int x, final int y, final int width, final int height) {
        // Every header cell is returned; a time label loads when its [left, right] span touches
        // [x, x + width]. y and height are not used.
        final Set<ViewAttributes> resultSet = Sets.newHashSet();
        resultSet.clear();

        final int minX = x;
        final int maxX = x + width;

        for (final ViewAttributes attributes : mHeaderAttributes.listAttributes()) {
            final int left = attributes.getX();
            final int right = attributes.getX() + attributes.getWidth();

            // Date labels (section 0) are always loaded; time labels only when horizontally visible.
            boolean shouldAppendAttributes = ((left <= maxX) && (right >= minX));
            if(!shouldAppendAttributes && attributes.getIndexPath().getSection() != 0){
                shouldAppendAttributes = false;
            }else{
                shouldAppendAttributes = true;
            }

            attributes.setShouldLoadView(shouldAppendAttributes);
            resultSet.add(attributes);
        }
        return resultSet;
    }

    public List<ViewAttributes> contentAttributesForSection(final int section) {
        // Throws IndexOutOfBoundsException when the section has no entry in the content snapshot.
        return mNormalAttributes.listAttributesForSection(section);
    }

    public ViewAttributes deletedContentAttributesForIndexPath(final IndexPath indexPath) {
        // Between the end of one deletion and the start of the next the deleted snapshot is empty,
        // so lookups made then throw IndexOutOfBoundsException.
        return contentAttributesForIndexPath(mDeletedAttributes, indexPath);
    }

    public ViewAttributes contentAttributesForIndexPath(final IndexPath indexPath) {
        // Throws IndexOutOfBoundsException for a path that is not in the current content snapshot.
        return contentAttributesForIndexPath(mNormalAttributes, indexPath);
    }

    private ViewAttributes contentAttributesForIndexPath(final ViewAttributeState state, final IndexPath indexPath) {
        return state.getAttributesForPath(indexPath);
    }
    
    public ViewAttributes gutterAttributesForIndexPath(final IndexPath indexPath) {
        return mGutterAttributes.getAttributesForPath(indexPath);
    }

    public ViewAttributes headerAttributesForIndexPath(final IndexPath indexPath) {
        return mHeaderAttributes.getAttributesForPath(indexPath);
    }

    private List<ViewAttributes> createHeaderAttributes() {
        // Section 0 gets one date label per date from the TimeGrid and section 1 one time label
        // per time; each item is the position in its list.
        final List<ViewAttributes> attributesList = Lists.newArrayList();

        final List<Date> dateBlocks = mTimeGrid.datesForDateLabels();
        for (int i = 0; i < dateBlocks.size(); ++i) {
            attributesList.add(createHeaderAttributesForDateLabel(new IndexPath(0, i), dateBlocks.get(i)));
        }

        final List<Date> timeBlocks = mTimeGrid.datesForTimeLabels();
        for (int i = 0; i < timeBlocks.size(); ++i) {
            attributesList.add(createHeaderAttributesForTimeLabel(new IndexPath(1, i), timeBlocks.get(i)));
        }

        return attributesList;
    }
    
    private List<ViewAttributes> createGutterAttributes() {
        // One gutter cell per channel at IndexPath(channel, 0), matching the content cells' use of
        // section as channel.
        final List<ViewAttributes> attributesList = Lists.newArrayList();
        final int count = getContentProvider().getChannelCount();
        for (int i = 0; i < count; i++) {
            attributesList.add(createGutterAttributesForIndexPath(new IndexPath(i, 0)));
        }
        return attributesList;
    }

    @SuppressWarnings("unused")
    private ViewAttributes createHeaderAttributesForIndexPath(final IndexPath indexPath) {
        final int blockIndex = indexPath.getItem();
        final int blockWidth = (int) ((mConfiguration.getBlockInMinutes() / 60f) * mConfiguration.getHourWidthPixels());
        final int x = mConfiguration.getGutterWidthPixels() + mConfiguration.getContentOffsetFromGutterPixels() + mConfiguration.getHalfCellSpacingPixels() + (blockIndex * blockWidth);
        final int y = 0;
        final int width = blockWidth - (mConfiguration.getHalfCellSpacingPixels() * 2);
        final int height = mConfiguration.getHeaderHeightPixels();
        return new ViewAttributes(ViewAttributes.Type.HEADER, indexPath, x, y, width, height);
    }

    /**
     * Sits in the lower half of the header at its date's x, inset by the half spacing on both
     * sides. Example: with an hour width of 440 px the block width is (30 / 60) × 440 = 220, and
     * with a half spacing of 5 the label is 220 − 10 = 210 wide.
     */
    private ViewAttributes createHeaderAttributesForTimeLabel(final IndexPath indexPath, final Date date) {
        final int blockWidth = (int) ((mConfiguration.getBlockInMinutes() / 60f) * mConfiguration.getHourWidthPixels());
        final int x = mConfiguration.getGutterWidthPixels() + mConfiguration.getContentOffsetFromGutterPixels() + mConfiguration.getHalfCellSpacingPixels() + xForDate(date);
        final int y = mConfiguration.getHeaderHeightPixels() / 2;
        final int width = blockWidth - (mConfiguration.getHalfCellSpacingPixels() * 2);
        final int height = mConfiguration.getHeaderHeightPixels() / 2;
        return new ViewAttributes(ViewAttributes.Type.HEADER, indexPath, date, x, y, width, height);
    }

    /**
     * Sits in the upper half of the header at its date's x. Its width is two blocks, one hour with
     * the default configuration, and it has no spacing inset.
     */
    private ViewAttributes createHeaderAttributesForDateLabel(final IndexPath indexPath, final Date date) {
        final int blockWidth = (int) ((mConfiguration.getBlockInMinutes() / 60f) * mConfiguration.getHourWidthPixels());
        final int x = mConfiguration.getGutterWidthPixels() + mConfiguration.getContentOffsetFromGutterPixels() + mConfiguration.getHalfCellSpacingPixels() + xForDate(date);
        final int y = 0;
        final int width = blockWidth * 2;
        final int height = mConfiguration.getHeaderHeightPixels() / 2;
        return new ViewAttributes(ViewAttributes.Type.HEADER, indexPath, date, x, y, width, height);
    }

    private ViewAttributes createGutterAttributesForIndexPath(final IndexPath indexPath) {
        // Example: header 100, header offset 2, half spacing 5, row 50 and channel 3 give y = 100
        // + 2 + 5 + 150 = 257 and height 50 − 10 = 40; the cell carries that channel's ChannelData
        // from the provider.
        final int index = indexPath.getSection();
        final int x = 0;
        final int y = mConfiguration.getHeaderHeightPixels() + mConfiguration.getContentOffsetFromHeaderPixels() + mConfiguration.getHalfCellSpacingPixels() + mConfiguration.getRowHeightPixels
            () * index;
        final int width = mConfiguration.getGutterWidthPixels();
        final int height = mConfiguration.getRowHeightPixels() - (mConfiguration.getHalfCellSpacingPixels() * 2);
        final ChannelData channel = getContentProvider().getChannelAt(index);
        return new ViewAttributes(ViewAttributes.Type.GUTTER, indexPath, channel, x, y, width, height);
    }

    private List<ViewAttributes> createContentAttributes() {
        // Asks the provider for the channel count and for each channel's span count; section is
        // the channel and item the span index.
        final List<ViewAttributes> attributesList = Lists.newArrayList();
        final int channelCount = getContentProvider().getChannelCount();

        for (int i = 0; i < channelCount; ++i) {
            final int spanCount = getContentProvider().getSpanCountForChannel(i);
            for (int j = 0; j < spanCount; ++j) {
                attributesList.add(createContentAttributesForIndexPath(new IndexPath(i, j)));
            }
        }
        return attributesList;
    }

    private ViewAttributes createContentAttributesForIndexPath(final IndexPath indexPath) {
        // Reads the span from the provider now; transactions instead pass the span they captured
        // at commit.
        return createContentAttributesForIndexPath(indexPath, getContentProvider().getSpanAt(indexPath));
    }

    private ViewAttributes createContentAttributesForIndexPath(final IndexPath indexPath, final TimeSpan span) {
        // x is the gutter width, gutter offset and half spacing plus xForDate of the start, and y
        // adds header, header offset, half spacing and channel × row height. Example: a 30-minute
        // span at 440 px per hour is round(1,800,000 × 440 / 3,600,000) = 220 px long, minus 2 × 5
        // for a width of 210. The inset on both sides leaves a gap of twice the half spacing
        // between neighbouring cells.
        final int delta = xForDate(span.getStart());
        final int deltaTime = (int) span.getDurationMillis();
        final int channelIndex = indexPath.getSection();

        final int x = mConfiguration.getGutterWidthPixels() + mConfiguration.getContentOffsetFromGutterPixels() + mConfiguration.getHalfCellSpacingPixels() + delta;
        final int y = mConfiguration.getHeaderHeightPixels() + mConfiguration.getContentOffsetFromHeaderPixels() + mConfiguration.getHalfCellSpacingPixels() + channelIndex * mConfiguration.getRowHeightPixels();
        final int width = ((int) Math.round(deltaTime * mConfiguration.getMillisecondWidthPixels())) - (mConfiguration.getHalfCellSpacingPixels() * 2);
        final int height = mConfiguration.getRowHeightPixels() - (mConfiguration.getHalfCellSpacingPixels() * 2);

        return new ViewAttributes(ViewAttributes.Type.CONTENT, indexPath, span, x, y, width, height);
    }

    /**
     * A batch of reloads, deletions and insertions applied together with a single 0-to-1
     * animation. It is begun (queued, setters allowed), committed (setters throw, spans captured),
     * started or finished immediately (changes applied by onStart), then finished (end callbacks
     * run, next transaction started). As an inner class it reads and replaces the layout's
     * snapshots and queue directly.
     */
    public final class UpdateTransaction {

        /**
         * Supplies the fraction sent to the two animation-update callbacks; its final frame
         * triggers onFinish.
         */
        private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);
        private Consumer<Float> mOnDeleteAnimationUpdate;
        private Consumer<Float> mOnInsertAnimationUpdate;
        private Consumer<List<IndexPath>> mOnStartDeleteAction;
        private Consumer<List<IndexPath>> mOnEndDeleteAction;
        private Consumer<List<IndexPath>> mOnStartInsertAction;
        private Consumer<List<IndexPath>> mOnEndInsertAction;
        /**
         * Path lists start empty, so a kind of change that is never set applies nothing; the span
         * maps are replaced in commit.
         */
        private List<IndexPath> mReloadedIndexPaths;
        private Map<IndexPath, TimeSpan> mReloadedTimeSpans;
        private List<IndexPath> mDeletedIndexPaths;
        private List<IndexPath> mInsertedIndexPaths;
        private Map<IndexPath, TimeSpan> mInsertedTimeSpans;
        /**
         * mCommitted blocks further setters; mFinished stops onFinish from running twice.
         */
        private boolean mCommitted;
        private boolean mFinished;

        /**
         * Private, so transactions come only from beginBatchUpdates and are always in the layout's
         * queue.
         */
        private UpdateTransaction(final long animationDurationMillis) {

            mAnimator.setDuration(animationDurationMillis);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    UpdateTransaction.this.onAnimationUpdate(animation);
                }
            });
            mReloadedIndexPaths = Lists.newArrayList();
            mReloadedTimeSpans = Maps.newHashMap();
            mDeletedIndexPaths = Lists.newArrayList();
            mInsertedIndexPaths = Lists.newArrayList();
            mInsertedTimeSpans = Maps.newHashMap();
        }

        public boolean isCommitted() {
            return mCommitted;
        }

        public float getAnimatedFraction() {
            return mAnimator.getAnimatedFraction();
        }

        /**
         * Each public setter throws once committed; commitBatchUpdates wraps the end callbacks
         * before commit, and a later setter would replace those wrappers.
         */
        public UpdateTransaction setOnStartDeleteAction(final Consumer<List<IndexPath>> onStartDeleteAction) {
            ensureNotCommitted();
            mOnStartDeleteAction = onStartDeleteAction;
            return this;
        }

        public UpdateTransaction setOnEndDeleteAction(final Consumer<List<IndexPath>> onEndDeleteAction) {
            ensureNotCommitted();
            mOnEndDeleteAction = onEndDeleteAction;
            return this;
        }

        public UpdateTransaction setOnStartInsertAction(final Consumer<List<IndexPath>> onStartInsertAction) {
            ensureNotCommitted();
            mOnStartInsertAction = onStartInsertAction;
            return this;
        }

        public UpdateTransaction setOnEndInsertAction(final Consumer<List<IndexPath>> onEndInsertAction) {
            ensureNotCommitted();
            mOnEndInsertAction = onEndInsertAction;
            return this;
        }

        public UpdateTransaction setAnimationDurationMillis(final long animationDurationMillis) {
            ensureNotCommitted();
            mAnimator.setDuration(animationDurationMillis);
            return this;
        }

        public UpdateTransaction setOnDeleteAnimationUpdate(final Consumer<Float> onDeleteAnimationUpdate) {
            ensureNotCommitted();
            mOnDeleteAnimationUpdate = onDeleteAnimationUpdate;
            return this;
        }

        public UpdateTransaction setOnInsertAnimationUpdate(final Consumer<Float> onInsertAnimationUpdate) {
            ensureNotCommitted();
            mOnInsertAnimationUpdate = onInsertAnimationUpdate;
            return this;
        }

        /**
         * Setters without the commit check; commitBatchUpdates uses the end-delete and end-insert
         * ones to put its wrappers in place.
         */
        private void unsafeSetOnStartDeleteAction(final Consumer<List<IndexPath>> onStartDeleteAction) {
            mOnStartDeleteAction = onStartDeleteAction;
        }

        private void unsafeSetOnEndDeleteAction(final Consumer<List<IndexPath>> onEndDeleteAction) {
            mOnEndDeleteAction = onEndDeleteAction;
        }

        private void unsafeSetOnStartInsertAction(final Consumer<List<IndexPath>> onStartInsertAction) {
            mOnStartInsertAction = onStartInsertAction;
        }

        private void unsafeSetOnEndInsertAction(final Consumer<List<IndexPath>> onEndInsertAction) {
            mOnEndInsertAction = onEndInsertAction;
        }

        private void unsafeSetOnDeleteAnimationUpdate(final Consumer<Float> onDeleteAnimationUpdate) {
            mOnDeleteAnimationUpdate = onDeleteAnimationUpdate;
        }

        private void unsafeSetOnInsertAnimationUpdate(final Consumer<Float> onInsertAnimationUpdate) {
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
         * Replaces rather than appends, so the last call wins; the list object itself is kept, and
         * changes the caller makes to it before the transaction runs are seen.
         */
        public UpdateTransaction deleteIndexPaths(final List<IndexPath> indexPaths) {
            if (indexPaths == null) {
                throw new IllegalArgumentException("IndexPaths are null");
            }
            mDeletedIndexPaths = indexPaths;
            return this;
        }

        public UpdateTransaction insertIndexPaths(final List<IndexPath> indexPaths) {
            if (indexPaths == null) {
                throw new IllegalArgumentException("IndexPaths are null");
            }
            mInsertedIndexPaths = indexPaths;
            return this;
        }

        public UpdateTransaction reloadIndexPaths(final List<IndexPath> indexPaths) {
            if (indexPaths == null) {
                throw new IllegalArgumentException("IndexPaths are null");
            }
            mReloadedIndexPaths = indexPaths;
            return this;
        }

        private void onAnimationUpdate(final ValueAnimator animation) {
            // Called on every animator frame; the frame that reaches fraction 1 also finishes the
            // transaction, and the mFinished guard makes a repeated final frame harmless.
            onAnimationUpdate(animation.getAnimatedFraction());
            if (animation.getAnimatedFraction() >= 1f) {
                onFinish();
            }
        }

        private void onAnimationUpdate(final float fraction) {
            // The delete and insert callbacks receive the same fraction on every frame.
            if (mOnDeleteAnimationUpdate != null) {
                mOnDeleteAnimationUpdate.accept(fraction);
            }
            if (mOnInsertAnimationUpdate != null) {
                mOnInsertAnimationUpdate.accept(fraction);
            }
        }

        private void onFinish() {
            // End callbacks run first, including the layout's wrappers that close the deletion
            // phase and settle inserted cells. The transaction must then still be the active one;
            // it is cleared, and the next committed transaction is started, possibly
            // synchronously.
            if (mFinished) {
                return;
            }
            if (mOnEndDeleteAction != null) {
                mOnEndDeleteAction.accept(mDeletedIndexPaths);
            }
            if (mOnEndInsertAction != null) {
                mOnEndInsertAction.accept(mInsertedIndexPaths);
            }
            if (!mActiveUpdateTransaction.equals(this)) {
                throw new IllegalStateException("The finished transaction is _not_ the active transaction.");
            }
            mActiveUpdateTransaction = null;
            mFinished = true;
            executeNextBatchUpdateIfPossible();
        }

        private void finishImmediately() {
            // If the animator never started, this applies the changes, reports fraction 1 and
            // finishes in one call without animating. If it is running, ending the animator jumps
            // to the final frame, whose update callback finishes the transaction.
            ensureCommitted();
            if (!mAnimator.isStarted()) {
                onStart();
                onAnimationUpdate(1f);
                onFinish();
            } else if (mAnimator.isRunning() && mAnimator.getAnimatedFraction() < 1f) {
                mAnimator.end();
            }
        }

        private void commit() {
            // Captures a TimeSpan from the content provider for every reloaded and inserted path,
            // so the provider must already hold the new data for those paths; provider changes
            // after this point do not affect the transaction.
            ensureNotCommitted();
            mCommitted = true;
            mReloadedTimeSpans = Maps.newHashMap();

            for (final IndexPath indexPath : mReloadedIndexPaths) {
                final TimeSpan span = getContentProvider().getSpanAt(indexPath);
                mReloadedTimeSpans.put(indexPath, span);
            }

            mInsertedTimeSpans = Maps.newHashMap();
            for (final IndexPath indexPath : mInsertedIndexPaths) {
                final TimeSpan span = getContentProvider().getSpanAt(indexPath);
                mInsertedTimeSpans.put(indexPath, span);
            }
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

        private void onStart() {
            // Order matters: reload paths are matched against the snapshot as it was, deletions
            // then remove and renumber cells, and insertion paths apply to the post-deletion
            // snapshot. Deletion runs even with no paths, so each started transaction opens a
            // deletion phase that its end-delete wrapper closes.
            ensureCommitted();
            reloadItemsAtIndexPaths(mReloadedIndexPaths, mReloadedTimeSpans);
            deleteItemsAtIndexPaths(mDeletedIndexPaths);
            if (mOnStartDeleteAction != null) {
                mOnStartDeleteAction.accept(mDeletedIndexPaths);
            }
            insertItemsAtIndexPaths(mInsertedIndexPaths, mInsertedTimeSpans);
            if (mOnStartInsertAction != null) {
                mOnStartInsertAction.accept(mInsertedIndexPaths);
            }
        }

        private void start() {
            // The changes are applied synchronously before the first animation frame, so callbacks
            // see the new snapshot from the start.
            onStart();
            mAnimator.start();
        }
    }

    /**
     * Read-only snapshot of one group of cells, seen three ways: by section, by IndexPath, and as
     * one list sorted by COMPARE_BY_INDEX_PATH. An edit builds a new state rather than changing an
     * existing one.
     */
    private static final class ViewAttributeState {
        private final Map<Integer, List<ViewAttributes>> mAttributes;
        private final List<ViewAttributes> mFlattenedAttributeList;
        private final Map<IndexPath, ViewAttributes> mIndex;

        public ViewAttributeState(final List<ViewAttributes> attributesList) {
            this(indexBySection(attributesList));
        }

        /**
         * Both map views are wrapped unmodifiable; construction throws IllegalStateException if
         * two cells share a path.
         */
        public ViewAttributeState(final Map<Integer, List<ViewAttributes>> attributesMap) {
            mAttributes = Collections.unmodifiableMap(attributesMap);
            mIndex = Collections.unmodifiableMap(indexAttributes(mAttributes));
            validateUniqueness(mAttributes);
            mFlattenedAttributeList = flatten(mAttributes);
        }

        /**
         * Throws IndexOutOfBoundsException as soon as one path is missing.
         */
        public List<ViewAttributes> getAttributesForPaths(List<IndexPath> paths) {
            List<ViewAttributes> attributesList = Lists.newArrayList();
            for (IndexPath indexPath : paths) {
                ViewAttributes indexedValue = getAttributesForPath(indexPath);
                attributesList.add(indexedValue);
            }
            return attributesList;
        }

        public ViewAttributes getAttributesForPath(final IndexPath path) {
            // An explicit key check, so a missing path throws instead of returning null.
            if (!mIndex.containsKey(path)) {
                throw new IndexOutOfBoundsException("No attributes for: " + path);
            }
            return mIndex.get(path);
        }

        public Map<Integer, List<ViewAttributes>> getAttributes() {
            return mAttributes;
        }

        public List<ViewAttributes> listAttributesForSection(final int section) {
            if (!mAttributes.containsKey(section)) {
                throw new IndexOutOfBoundsException("No attributes for section: " + section);
            }
            return mAttributes.get(section);
        }

        public List<ViewAttributes> listAttributes() {
            return mFlattenedAttributeList;
        }

        private static List<ViewAttributes> flatten(final Map<Integer, List<ViewAttributes>> attributesMap) {
            // The sort gives callers a stable order, since HashMap iteration order is not defined.
            final List<ViewAttributes> list = Lists.newArrayList();
            for (final List<ViewAttributes> value : attributesMap.values()) {
                for (final ViewAttributes attributes : value) {
                    list.add(attributes);
                }
            }
            Collections.sort(list, ViewAttributes.COMPARE_BY_INDEX_PATH);
            return Collections.unmodifiableList(list);
        }

        private static Map<IndexPath, ViewAttributes> indexAttributes(final Map<Integer, List<ViewAttributes>> attributesMap) {
            // Maps each path to its cell; validateUniqueness in the constructor rejects duplicate
            // paths.
            final Map<IndexPath, ViewAttributes> map = Maps.newHashMap();
            for (final Map.Entry<Integer, List<ViewAttributes>> sectionEntry : attributesMap.entrySet()) {
                final List<ViewAttributes> sectionAttributes = sectionEntry.getValue();
                for (final ViewAttributes attributes : sectionAttributes) {
                    map.put(attributes.getIndexPath(), attributes);
                }
            }
            return Collections.unmodifiableMap(map);
        }
    }

    /**
     * Layout sizes in dip and their pixel equivalents. Field initializers run in declaration
     * order, so the derived dip values use the defaults above them: 60 / 2 = 30 minutes per block,
     * 1800 seconds, and 440 / 2 = 220 dip per block. There are no setters, so the values are fixed
     * for each instance.
     */
    public static class Configuration {

        private final Context mContext;
        private int mHourWidthDip = 440;
        private int mBlocksPerHour = 2;
        private int mBlockInMinutes = Math.round(60 / mBlocksPerHour);
        private int mBlockInSeconds = mBlockInMinutes * 60;
        private int mBlockWidthDip = mHourWidthDip / mBlocksPerHour;
        private int mHeaderHeightDip = 100;
        private int mRowHeightDip = 50;
        private int mContentOffsetFromGutterDip = 2;
        private int mContentOffsetFromHeaderDip = 2;
        private int mHalfCellSpacing = 5; // note: this is a half-cell
        private int mScrollPaddingXDip = 38;
        private int mScrollPaddingYDip = 50;

        private int mDetailsHeightPixels;
        private int mScrollPaddingXPixels;
        private int mScrollPaddingYPixels;
        private int mHalfCellSpacingPixels;
        private int mContentOffsetFromGutterPixels;
        private int mContentOffsetFromHeaderPixels;
        private int mHourWidthPixels;
        private int mBlockWidthPixels;
        private int mHeaderHeightPixels;
        private int mGutterWidthPixels;
        private int mRowHeightPixels;
        private double mSecondWidthPixels;
        private double mMillisecondWidthPixels;

        public Configuration(Context context) {
            // Details height is rounded and gutter width truncated from resources; the other pixel
            // values are converted from dip. Second and millisecond widths come from the pixel
            // hour width: 440 px gives 440 / 3600 ≈ 0.1222 px per second and about 0.0001222 px
            // per millisecond.
            mContext = context;
            mDetailsHeightPixels = Math.round(mContext.getResources().getDimension(R.dimen.scheduleview_details_height));
            mGutterWidthPixels = (int) mContext.getResources().getDimension(R.dimen.scheduleview_gutter_width);

            mScrollPaddingXPixels = UiUtils.convertDpToPixel(mContext, getScrollPaddingXDip());
            mScrollPaddingYPixels = UiUtils.convertDpToPixel(mContext, getScrollPaddingYDip());
            mHalfCellSpacingPixels = UiUtils.convertDpToPixel(mContext, getHalfCellSpacingDip());
            mContentOffsetFromGutterPixels = UiUtils.convertDpToPixel(mContext, getContentOffsetFromGutterDip());
            mContentOffsetFromHeaderPixels = UiUtils.convertDpToPixel(mContext, getContentOffsetFromHeaderDip());
            mHourWidthPixels = UiUtils.convertDpToPixel(mContext, getHourWidthDip());
            mBlockWidthPixels = UiUtils.convertDpToPixel(mContext, getBlockWidthDip());
            mHeaderHeightPixels = UiUtils.convertDpToPixel(mContext, getHeaderHeightDip());
            mRowHeightPixels = UiUtils.convertDpToPixel(mContext, getRowHeightDip());
            mSecondWidthPixels = getHourWidthPixels() / 3600D;
            mMillisecondWidthPixels = getSecondWidthPixels() / 1000D;
        }

        public int getDetailsHeightPixels() {
            return mDetailsHeightPixels;
        }

        public int getScrollPaddingXDip() {
            return mScrollPaddingXDip;
        }

        public int getScrollPaddingXPixels() {
            return mScrollPaddingXPixels;
        }

        public int getScrollPaddingYDip() {
            return mScrollPaddingYDip;
        }

        public int getScrollPaddingYPixels() {
            return mScrollPaddingYPixels;
        }

        public int getHalfCellSpacingDip() {
            return mHalfCellSpacing;
        }

        public int getHalfCellSpacingPixels() {
            return mHalfCellSpacingPixels;
        }

        public int getContentOffsetFromGutterDip() {
            return mContentOffsetFromGutterDip;
        }

        public int getContentOffsetFromHeaderDip() {
            return mContentOffsetFromHeaderDip;
        }

        public int getContentOffsetFromGutterPixels() {
            return mContentOffsetFromGutterPixels;
        }

        public int getContentOffsetFromHeaderPixels() {
            return mContentOffsetFromHeaderPixels;
        }

        public int getHourWidthDip() {
            return mHourWidthDip;
        }

        public int getHourWidthPixels() {
            return mHourWidthPixels;
        }

        public double getSecondWidthPixels() {
            return mSecondWidthPixels;
        }

        public double getMillisecondWidthPixels() {
            return mMillisecondWidthPixels;
        }

        public int getBlocksPerHour() {
            return mBlocksPerHour;
        }

        public int getBlockWidthPixels() {
            return mBlockWidthPixels;
        }

        public int getBlockWidthDip() {
            return mBlockWidthDip;
        }

        public int getBlockInMinutes() {
            return mBlockInMinutes;
        }

        public int getBlockInSeconds() {
            return mBlockInSeconds;
        }

        public int getHeaderHeightDip() {
            return mHeaderHeightDip;
        }

        public int getHeaderHeightPixels() {
            return mHeaderHeightPixels;
        }

        public int getGutterWidthPixels() {
            return mGutterWidthPixels;
        }

        public int getRowHeightDip() {
            return mRowHeightDip;
        }

        public int getRowHeightPixels() {
            return mRowHeightPixels;
        }

    }

    /**
     * True from deleteItemsAtIndexPaths until removeDeletedAttributes; a second deletion that
     * starts in between throws IllegalStateException.
     */
    private boolean mPerformingDeletion;

}
