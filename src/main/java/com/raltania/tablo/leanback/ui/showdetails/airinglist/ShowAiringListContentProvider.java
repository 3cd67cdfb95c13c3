/*
 * Feeds a CollectionView from an Observable of season-sectioned airing lists and turns each new
 * list into per-section item diffs. The constructor subscribes at once: emissions are throttled to
 * one per second, errors end the stream quietly, and scan pairs each list with the previous one. A
 * ViewDataChangeset diffs the pair section by section. When anything differs, applyUpdates stores
 * the new list in mSections and sends inserts, deletes and reloads to the view in one batch. The
 * ContentProvider getters read mSections and must be called on the main thread. unload stops
 * updates and clears the data.
 */
package com.raltania.tablo.leanback.ui.showdetails.airinglist;

import static com.google.common.collect.Lists.newArrayList;
import static com.raltania.tablo.ui.util.UiUtils.isMainThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.changesets.Changeset;
import com.raltania.changesets.match.Matchable;
import com.raltania.common.IndexPath;
import com.raltania.common.Pair;
import com.raltania.common.collections.ListUtil;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.ui.collection.CollectionView;
import com.raltania.tablo.ui.collection.ContentProvider;
import com.raltania.tablo.ui.collection.UpdateTransaction;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Provides a generic content provider for a show airing list.
 */
public abstract class ShowAiringListContentProvider
        <AiringViewDataType extends Matchable<AiringViewDataType>, SeasonType>
        implements ContentProvider<AiringViewDataType, Optional<LocalizedString>, Void> {

    /*==============================================================================================
     * Static Fields
     *============================================================================================*/

    private static final long AIRING_LIST_UPDATE_INTERVAL_MS = 1000L;

    /*==============================================================================================
     * Fields
     *============================================================================================*/

    private Observable<SectionedList<Optional<SeasonType>, AiringViewDataType>> mAiringListSource;
    /**
     * Target of every batch update built in applyUpdates.
     */
    private CollectionView<AiringViewDataType, Optional<LocalizedString>, Void> mAiringListView;

    /**
     * The list the view currently shows. It is null until the first changed list arrives and again
     * after unload, and the count getters answer 0 in that case.
     */
    private SectionedList<Optional<SeasonType>, AiringViewDataType> mSections;

    /**
     * The composite from setupBindings. It is null after unload, which makes a second unload do
     * nothing.
     */
    private Disposable mSubscription;

    /*==============================================================================================
     * Constructors
     *============================================================================================*/

    public ShowAiringListContentProvider(
            CollectionView<AiringViewDataType, Optional<LocalizedString>, Void> airingListView,
            Observable<SectionedList<Optional<SeasonType>, AiringViewDataType>> airingListSource) {
        mAiringListView = airingListView;
        mAiringListSource = airingListSource;

        // Subscribing here means updates can start flowing as soon as the provider exists, before
        // any caller asks for data.
        mSubscription = setupBindings();
    }

    /*==============================================================================================
     * Methods
     *============================================================================================*/

    private Disposable setupBindings() {
        CompositeDisposable bindings = new CompositeDisposable();

        // Kept in a composite so that unload ends everything with one dispose.
        bindings.add(bindUpdates());

        return bindings;
    }

    private Observable<SectionedList<Optional<SeasonType>, AiringViewDataType>> getAiringList() {
        // throttleLast emits only the newest list in each 1000 ms window, so lists arriving at
        // 100, 400 and 900 ms reach the view once, as the 900 ms list. onErrorComplete turns a
        // source error into completion, which leaves the last shown data in place.
        return mAiringListSource
                .throttleLast(AIRING_LIST_UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS,
                        Schedulers.computation())
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Disposable bindUpdates() {
        // Both halves of the seed pair hold the same empty list. scan emits the seed first, and it
        // diffs empty against empty. That gives no sections, so hasChanges drops it.
        SectionedList<Optional<SeasonType>, AiringViewDataType> initialViewData =
                SectionedList.createEmpty();

        // Use a Pair so that we can diff the previous view data against the next view data
        Pair<SectionedList<Optional<SeasonType>, AiringViewDataType>,
                SectionedList<Optional<SeasonType>, AiringViewDataType>> initialPair =
                new Pair<>(initialViewData, initialViewData);

        // With lists A then B, scan yields (empty, empty), (empty, A), (A, B). Each list is diffed
        // against the one emitted just before it, even when that earlier diff was filtered out as
        // unchanged. The diff in map runs on the main thread because getAiringList already
        // switches there.
        return getAiringList()
                .scan(initialPair, (lastPair, viewData) ->
                        new Pair<>(lastPair.getSecond(), viewData)
                )
                .map(pair -> new ViewDataChangeset<>(pair.getFirst(), pair.getSecond()))
                .filter(ViewDataChangeset::hasChanges)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ViewDataChangeset<SeasonType, AiringViewDataType>>() {
                    @Override
                    public void onNext(ViewDataChangeset<SeasonType, AiringViewDataType> changeset) {
                        applyUpdates(changeset);
                    }
                });
    }

    private void applyUpdates(ViewDataChangeset<SeasonType, AiringViewDataType> changeset) {
        // Stored before the transaction so that reads made during commit see the new list, whose
        // positions the index paths refer to.
        mSections = changeset.getNextViewData();

        // Only item-level paths are collected; no section-level inserts or deletes are sent.
        List<IndexPath> insertedIndexPaths = extractInsertedIndexes(changeset);
        List<IndexPath> deletedIndexPaths = extractDeletedIndexes(changeset);
        List<IndexPath> updatedIndexPaths = extractRefreshedIndexes(changeset);

        UpdateTransaction transaction = mAiringListView.beginBatchUpdates();

        // Empty lists are left out of the transaction; commit applies whatever was added as one
        // batch.
        if (insertedIndexPaths.size() > 0) {
            transaction.insertIndexPaths(insertedIndexPaths);
        }

        if (deletedIndexPaths.size() > 0) {
            transaction.deleteIndexPaths(deletedIndexPaths);
        }

        if (updatedIndexPaths.size() > 0) {
            transaction.reloadIndexPaths(updatedIndexPaths);
        }

        transaction.commit();
    }

    /**
     * Turns each section's updated item indexes into IndexPaths, using the changeset's position as
     * the section. For example, changeset 2 reporting updates {0, 3} yields (2, 0) and (2, 3).
     */
    private List<IndexPath> extractRefreshedIndexes(
            ViewDataChangeset changeset) {
        List<IndexPath> updatedIndexPaths = newArrayList();

        for (int i = 0; i < changeset.size(); i++) {
            Set<Integer> updatedItems = changeset.get(i).getUpdatedIndexSet();

            for (int updatedIndex : updatedItems) {
                updatedIndexPaths.add(new IndexPath(i, updatedIndex));
            }
        }

        return updatedIndexPaths;
    }

    /**
     * Same walk for deleted indexes. Trailing changesets past the new section count were diffed
     * against an empty list, so their deletions carry the section index of the old list.
     */
    private List<IndexPath> extractDeletedIndexes(
            ViewDataChangeset changeset) {

        List<IndexPath> deletedIndexPaths = newArrayList();

        for (int i = 0; i < changeset.size(); i++) {
            Set<Integer> deletedItems = changeset.get(i).getDeletedIndexSet();

            for (int deletedIndex : deletedItems) {
                deletedIndexPaths.add(new IndexPath(i, deletedIndex));
            }
        }

        return deletedIndexPaths;
    }

    /**
     * Same walk for inserted indexes. A section missing from the old list was diffed from an empty
     * list, so its items arrive here under their new section index.
     */
    private List<IndexPath> extractInsertedIndexes(
            ViewDataChangeset changeset) {

        List<IndexPath> insertedIndexPaths = newArrayList();

        for (int i = 0; i < changeset.size(); i++) {
            Set<Integer> insertedItems = changeset.get(i).getInsertedIndexSet();

            for (int insertedIndex : insertedItems) {
                insertedIndexPaths.add(new IndexPath(i, insertedIndex));
            }
        }


        return insertedIndexPaths;
    }

    /**
     * One header per section, so the header count equals the section count.
     */
    @Override
    public int getHeaderCount() {
        return getHeaderCountForContent(mSections);
    }

    /**
     * Unlike the counts, this does not guard against mSections being null, so it may only be
     * called after data has arrived.
     */
    @Override
    public Optional<LocalizedString> getHeaderAt(int headerIndex) {
        return getHeaderAtForContent(mSections, headerIndex);
    }

    @Override
    public int getSectionCount() {
        return getSectionCountForContent(mSections);
    }

    @Override
    public int getItemCountForSection(int section) {
        return getItemCountForSectionForContent(mSections, section);
    }


    /**
     * The item getters also expect mSections to be set. An item index beyond the section's
     * elements fails in List.get.
     */
    @Override
    public AiringViewDataType getItemAt(IndexPath indexPath) {
        return getItemAtForContent(mSections, indexPath);
    }

    @Override
    public AiringViewDataType getItemAt(int section, int item) {
        return getItemAtForContent(mSections, section, item);
    }

    /**
     * Always null; this provider defines no gutters.
     */
    @Nullable
    @Override
    public Void getGutterAt(int gutterIndex) {
        return getGutterAtForContent(mSections, gutterIndex);
    }

    /**
     * Only the main thread may unload, since mSections is read and replaced there. Clearing
     * mSections makes the counts report 0 afterwards.
     */
    public void unload() {
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        // The null check makes repeated calls harmless; only the first call clears and disposes.
        if (mSubscription != null) {
            mSections = null;
            mSubscription.dispose();
            mSubscription = null;
        }
    }

    // PRIVATE NON-static ContentProvider implementations

    private int getHeaderCountForContent(SectionedList<Optional<SeasonType>, AiringViewDataType> sections) {
        // Every getter enforces the main-thread rule first, because mSections is only replaced on
        // the main thread in applyUpdates.
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        if (sections == null) {
            return 0;
        }

        return sections.getSectionCount();
    }

    private Optional<LocalizedString> getHeaderAtForContent(SectionedList<Optional<SeasonType>, AiringViewDataType> sections, int sectionIndex) {
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        // A present season is turned into a title by the subclass; a section without a season gets
        // an absent header.
        Optional<SeasonType> sectionType = sections.getSection(sectionIndex).getValue();

        if (sectionType.isPresent()) {
            return onCreateTitleForSeason(sectionType.get());
        }

        return Optional.absent();
    }

    /**
     * Returning absent leaves that season's section without a title.
     */
    protected abstract Optional<LocalizedString> onCreateTitleForSeason(SeasonType seasonType);

    private int getSectionCountForContent(SectionedList<Optional<SeasonType>, AiringViewDataType> sections) {
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        if (sections == null) {
            return 0;
        }

        return sections.getSectionCount();
    }

    private int getItemCountForSectionForContent(SectionedList<Optional<SeasonType>, AiringViewDataType> sections, int sectionIndex) {
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        if (sections == null) {
            return 0;
        }

        return sections.getItemCountForSection(sectionIndex);
    }

    private AiringViewDataType getItemAtForContent(SectionedList<Optional<SeasonType>, AiringViewDataType> sections, IndexPath indexPath) {
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        return getItemAtForContent(sections, indexPath.getSection(), indexPath.getItem());
    }

    private AiringViewDataType getItemAtForContent(SectionedList<Optional<SeasonType>, AiringViewDataType> sections, int sectionIndex, int itemIndex) {
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        List<AiringViewDataType> sectionItems = sections.getSection(sectionIndex).getElements();
        return sectionItems.get(itemIndex);
    }

    private Void getGutterAtForContent(SectionedList<Optional<SeasonType>, AiringViewDataType> sections, int i) {
        if (!isMainThread()) {
            throw new CalledFromWrongThreadException("Content Provider must only be called from the main thread.");
        }

        // no gutters by default
        return null;
    }

    /**
     * Holds one Changeset per section position between two lists and exposes them as a Collection.
     * The count is the larger of the two section counts.
     */
    public static final class ViewDataChangeset<SeasonType, AiringViewDataType extends Matchable<AiringViewDataType>>
            implements Collection<Changeset> {
        private final SectionedList<Optional<SeasonType>, AiringViewDataType> mPreviousViewData;
        private final SectionedList<Optional<SeasonType>, AiringViewDataType> mNextViewData;
        private final List<Changeset> mChangesets;

        public ViewDataChangeset(
                SectionedList<Optional<SeasonType>, AiringViewDataType> previousViewData,
                SectionedList<Optional<SeasonType>, AiringViewDataType> nextViewData) {
            mPreviousViewData = previousViewData;
            mNextViewData = nextViewData;
            mChangesets = Lists.newArrayList();

            // Sections are matched by position, not by season. Section i of the new list is diffed
            // against section i of the old one, or against an empty list when the old list had
            // fewer sections.
            for (int i = 0; i < nextViewData.getSectionCount(); i++) {
                List<AiringViewDataType> beforeSectionItems = newArrayList();

                if (i < previousViewData.getSectionCount()) {
                    beforeSectionItems = previousViewData.getSection(i).getElements();
                }

                List<AiringViewDataType> afterSectionItems = nextViewData.getSection(i).getElements();
                Changeset changeset = Changeset.between(
                        beforeSectionItems,
                        afterSectionItems);

                mChangesets.add(changeset);
            }

            // Old sections past the end of the new list are diffed against an empty list. For
            // example, 3 old and 2 new sections give 3 changesets, and the last one covers only
            // old section 2.
            if (previousViewData.getSectionCount() > nextViewData.getSectionCount()) {
                for (int i = nextViewData.getSectionCount(); i < previousViewData.getSectionCount(); i++) {
                    List<AiringViewDataType> beforeSectionItems =
                            previousViewData.getSection(i).getElements();
                    List<AiringViewDataType> afterSectionItems = newArrayList();

                    Changeset changeset = Changeset.between(
                            beforeSectionItems,
                            afterSectionItems);

                    mChangesets.add(changeset);
                }
            }
        }

        public SectionedList<Optional<SeasonType>, AiringViewDataType> getNextViewData() {
            return mNextViewData;
        }

        public SectionedList<Optional<SeasonType>, AiringViewDataType> getPreviousViewData() {
            return mPreviousViewData;
        }

        /**
         * The index is the section position, in the order the constructor built the changesets.
         */
        public Changeset get(int index) {
            return mChangesets.get(index);
        }

        /**
         * True when at least one section's diff is non-empty. No sections on either side means no
         * changesets, so the result is false.
         */
        public boolean hasChanges() {
            if (mChangesets.isEmpty()) {
                return false;
            }

            for (Changeset changeset : mChangesets) {
                if (!changeset.isEmpty()) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String toString() {
            return "ViewDataChangeset(" + ListUtil.toString(mChangesets) + ")";
        }

        /**
         * Every mutating Collection method throws; the read methods delegate to the internal list.
         */
        @Override
        public boolean add(Changeset changeset) {
            throw new UnsupportedOperationException(
                    "Cannot add(), ViewDataChangeset is immutable.");
        }

        @Override
        public boolean addAll(Collection<? extends Changeset> changesets) {
            throw new UnsupportedOperationException(
                    "Cannot addAll(), ViewDataChangeset is immutable.");
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException(
                    "Cannot clear(), ViewDataChangeset is immutable.");
        }

        @Override
        public boolean contains(Object object) {
            return mChangesets.contains(object);
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return mChangesets.containsAll(collection);
        }

        @Override
        public boolean isEmpty() {
            return mChangesets.isEmpty();
        }

        @NonNull
        @Override
        public Iterator<Changeset> iterator() {
            return mChangesets.iterator();
        }

        @Override
        public boolean remove(Object object) {
            throw new UnsupportedOperationException(
                    "Cannot remove(), ViewDataChangeset is immutable.");
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            throw new UnsupportedOperationException(
                    "Cannot removeAll(), ViewDataChangeset is immutable.");
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            throw new UnsupportedOperationException(
                    "Cannot retainAll(), ViewDataChangeset is immutable.");
        }

        @Override
        public int size() {
            return mChangesets.size();
        }

        @NonNull
        @Override
        public Object[] toArray() {
            return mChangesets.toArray();
        }

        @NonNull
        @Override
        public <T> T[] toArray(T[] array) {
            return mChangesets.toArray(array);
        }
    }
}
