package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.Pair;
import com.raltania.common.collections.ListUtil;
import com.raltania.rx.ObservableQueue;
import com.raltania.rx.transformers.addToQueue;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryForeverWithBackoff;
import com.raltania.tablo.model.api.data.Fulfillable;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSection;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.api.types.APIStatus;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.exceptions.api.InvalidResponseException;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.AiringElement;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.Grid;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridIndex;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridOptions;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridSegment;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings.DisjointAiringsWarning;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings.ElementErrorWarning;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings.OutOfOrderWarning;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings.TimelineWarning;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Manages the mapping of rectangular selections in the EPG grid to an irregular
 * arrangement of {@link Timeline}s, one for each row of the grid.
 *
 * @see Timeline
 * @see TimeSpan
 * @see ElementSpan
 * @see AiringElement
 */
public final class Schedule  {

    /**
     * Abstraction over the guide API so a Schedule can be built on something other than a live
     * Tablo. The factory below forwards every call unchanged to the Tablo's API, or to the Tablo
     * itself for waitUntilClosed.
     */
    public static abstract class APIProvider {
        public static APIProvider createFromTablo(final Tablo tablo) { return new APIProvider() {
            @Override
            public Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> loadGuideAiringsForDateRange(final DateRange dates, final List<ObjectPath> subpaths, final APIStatus status) {
                return tablo.getAPI().loadGuideAiringsForDateRange(dates, subpaths, status);
            }

            @Override
            public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(final C collection, final Class<T> cls, final APIStatus status) {
                return tablo.getAPI().loadFulfilledCollection(collection, cls, status);
            }

            @Override
            public Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> readGuideAiringsForDateRange(final DateRange dates, final List<ObjectPath> subpaths) {
                return tablo.getAPI().readGuideAiringsForDateRange(dates, subpaths);
            }

            @Override
            public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(final C collection, final Class<T> cls) {
                return tablo.getAPI().readFulfilledCollection(collection, cls);
            }

            @Override
            public <T extends ObjectType> Observable<Map<ObjectPath, T>> observeBatchObjects(final List<ObjectPath> allPaths, final Class<T> cls, final boolean includeHeartbeat) {
                return tablo.getAPI().observeBatchObjects(allPaths, cls, includeHeartbeat);
            }

            @Override
            public Observable<Object> waitUntilClosed() {
                return tablo.waitUntilClosed();
            }
        };}

        public abstract Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> loadGuideAiringsForDateRange(DateRange dates, List<ObjectPath> idPaths, APIStatus status);

        public abstract <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(final C collection, final Class<T> cls, final APIStatus status);

        public abstract Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> readGuideAiringsForDateRange(DateRange dates, List<ObjectPath> idPaths);

        public abstract <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(final C collection, final Class<T> cls);

        public abstract <T extends ObjectType> Observable<Map<ObjectPath, T>> observeBatchObjects(final List<ObjectPath> allPaths, final Class<T> cls, final boolean includeHeartbeat);

        public abstract Observable<Object> waitUntilClosed();
    }

    /**
     * One cell of a row before it gets a time. Only AIRING carries data; ERROR stands for any
     * element whose airing or show could not be used.
     */
    private static abstract class ElementSpan {
        private enum Kind {
            ERROR, AIRING
        }

        private final Kind mKind;

        private ElementSpan(final Kind kind) {
            mKind = kind;
        }

        public Kind getKind() {
            return mKind;
        }

        /**
         * Only an element holding both an airing and its show becomes an Airing span. A bare
         * airing without its show is drawn as an error span, the same as a real error.
         */
        public static ElementSpan makeFromElement(final AiringElement element) {
            switch (element.getKind()) {
                case AIRING_AND_SHOW:
                    final AiringElement.AiringAndShow airingAndShow = element.cast();
                    // Both Optionals are read with get(), so an AIRING_AND_SHOW element must have
                    // both values present.
                    return new Airing(airingAndShow.getAiring().get(), airingAndShow.getShow().get());
                case ERROR:
                case AIRING:
                    return new Error();
                default:
                    throw new IllegalStateException("Unkown AiringElement kind: " + element);
            }
        }

        @SuppressWarnings("unchecked")
        public <T extends ElementSpan> T cast() {
            return (T)this;
        }

        public static class Error extends ElementSpan { public Error() { super(Kind.ERROR); } }

        public static class Airing extends ElementSpan {
            private final GuideAiring mAiring;
            private final GuideShow mShow;

            public Airing(final GuideAiring airing, final GuideShow show) { super(Kind.AIRING); mAiring = airing; mShow = show; }

            public GuideAiring getAiring() { return mAiring; }

            public GuideShow getShow() { return mShow; }
        }
    }

    /**
     * Stands for "no schedule yet": it has no API and no channels.
     */
    public static final Schedule Null = new Schedule((APIProvider) null, Collections.<GuideChannel>emptyList(), new Date(0), Optional.<GridOptions>absent(), false);

    // region Members
    private final APIProvider mApi;
    private final Grid mGrid;

    private final List<ChannelData> mChannels;
    private final SegmentCache mSegmentCache;
    private final ObservableQueue mQueue;

    // endregion

    // region Construction

    public Schedule(final Tablo tablo, final List<GuideChannel> channels) {
        this(tablo, channels, new Date());
    }

    public Schedule(final Tablo tablo, final List<GuideChannel> channels, final Date start) {
        this(tablo, channels, start, Optional.<GridOptions>absent());
    }

    public Schedule(final Tablo tablo, final List<GuideChannel> channels, final Date start, final Optional<GridOptions> options) {
        this(tablo, channels, start, options, false);
    }

    public Schedule(final Tablo tablo, final List<GuideChannel> channels, final Date start, final Optional<GridOptions> options, final boolean headsOnly) {
        this(APIProvider.createFromTablo(tablo), channels, start, options, headsOnly);
    }

    /**
     * Every other constructor lands here. Channel order in mChannels matches the order given to
     * Grid, because segment elements are keyed by absolute index into this list.
     */
    public Schedule(final APIProvider apiProvider, final List<GuideChannel> channels, final Date start, final Optional<GridOptions> options, final boolean isSFT) {
        mApi = apiProvider;
        mChannels = Lists.newArrayList();
        mSegmentCache = new SegmentCache(512);
        mQueue = new ObservableQueue(1);

        for (final GuideChannel channel : channels) mChannels.add(new ChannelData(channel));

        if (options.isPresent()) mGrid = new Grid(channels, start, options.get());
        else mGrid = new Grid(channels, start);
    }

    // endregion

    // region Accessors

    public Grid getGrid() { return mGrid; }

    /**
     * Get a list of all the channel data managed by this {@link Schedule}
     * @return List of all the {@link ChannelData} managed by this {@link Schedule}
     */
    public List<ChannelData> getChannels() { return mChannels; }

    // endregion

    // region Comparison
    @Override
    public boolean equals(final Object o) {
        // Equality and hashCode depend only on the grid, so two Schedules over the same grid
        // compare equal even if their caches differ.
        if (!(o instanceof Schedule)) return false;

        final Schedule other = (Schedule)o;

        return other.getGrid().equals(mGrid);
    }

    @Override
    public int hashCode() {
        return mGrid.hashCode();
    }
    // endregion

    // region External ViewData interface
    /**
     * Build a {@link ViewData} containing an up-to-date-as-possible {@link Timeline} for each
     * {@link ChannelData} in the channels contained in {@code window}.
     *
     * The {@link Timeline}s in the {@link ViewData} will not all be necessarily valid, because the complete
     * set of data may not be available in the {@link Schedule}'s data caches. If a {@link Timeline} is invalid,
     * it will be made up of unknown or error {@link TimeSpan}s.
     *
     * @param window A {@link Window} that defines the set of channels to include and the dates of the desired days on the timeline.
     * @return A {@link ViewData} with a {@link Timeline} for each channel.
     */
    public ViewData read(final Window window) {
        // Starts with one unknown span per visible channel. Each cached segment then overwrites
        // the channels it covers, and segments not yet cached leave those rows unknown.
        ViewData viewData = makeUnknownViewData(window);

        final List<TimelineWarning> warnings = Lists.newArrayList();

        final List<GridIndex> indices = gridSegmentIndicesIntersecting(window);
        for (final GridIndex index : indices) {
            final GridSegment segment = mSegmentCache.get(index);
            // A cache miss is not an error here; that part of the window simply stays unknown.
            if (segment == null) continue;
            Pair<Map<ChannelData, Timeline>, List<TimelineWarning>> mapAndWarnings = makeTimelinesFromSegment(segment);
            viewData = viewData.applyUpdatedTimelines(mapAndWarnings.getFirst());
            warnings.addAll(mapAndWarnings.getSecond());
        }

        if (warnings.size() > 0) {
            final List<String> descriptions = Lists.newArrayList();
            for (final TimelineWarning warning : warnings) {
                descriptions.add("- " + warning.getDescription());
            }
            Joiner.on("\n").join(descriptions);
        }

        return viewData;
    }
    /**
     * Observer subscription to receive a {@link ViewData} for the {@link Window} provided.
     *
     * This behaves just like {@link #read(Window)} in that it produces a {@link ViewData} containing a {@link Timeline}
     * for each channel in {@code window}. The difference is that instead of constructing a {@link ViewData} with the
     * data already loaded into caches/repos, {@link #subscribe(Window)} returns an {@link Observable} that emits
     * multiple {@link ViewData}s as their data becomes available. Internally, this means fetching one or more
     * guide segments and then subscribing to each {@link GuideAiring} loaded for the view's date range.
     *
     * The {@link ViewData} emitted will actually be a series of snapshots in time, as each new {@link GridSegment}
     * or {@link GuideAiring} is loaded. Each successive {@link ViewData} will contain more, later, or more accurate
     * {@link Timeline}s for each channel. As long at the client keeps the subscription open, it will continue to
     * receive {@link ViewData}s from the {@link Schedule} for the latest state of the {@link Grid}. The {@link Schedule}
     * will take care of fetching and subscribing to the underlying data.
     *
     * @param window A {@link Window} that defines the set of channels to include and the dates of the desired days on the timeline.
     * @return An {@link Observable} emitting {@link ViewData}s with a {@link Timeline} for each channel.
     */
    public Observable<ViewData> subscribe(final Window window) {
        // The indices are computed once at subscribe time. Scrolling the window needs a new
        // subscription.
        final List<GridIndex> visibleIndices = gridSegmentIndicesIntersecting(window);
        // The seed for scan below, so a subscriber first sees whatever the caches already hold.
        final ViewData initialViewData = read(window);

        // The retry transformer below schedules its backoff delays on the one shared single
        // thread, not a new one per subscription.
        final Scheduler scheduler = Schedulers.single();

        return Observable.fromIterable(visibleIndices).doOnSubscribe(s -> {

        }).flatMap(index -> {
            // Each segment stream is retried on its own, so one failing segment does not end the
            // others. The delays start at 500 ms and double each time, capped at 30 s: 500, 1000,
            // 2000 … 16000, 30000, 30000 ms.
            return subscribeGridSegment(index).compose(new retryForeverWithBackoff<>(
                BackoffStrategy.exponential(500L, 2.0, 30_000L),
                scheduler
            ));
        }).takeUntil(mApi.waitUntilClosed()).doOnNext(mSegmentCache::put).doOnTerminate(() -> {

        }).scan(initialViewData, (viewData, segment) -> {
            // Each new segment replaces only the timelines of its own channels, which are merged
            // into the previous snapshot.
            Pair<Map<ChannelData, Timeline>, List<TimelineWarning>> mapAndWarnings = makeTimelinesFromSegment(segment);
            final List<TimelineWarning> warnings = mapAndWarnings.getSecond();
            if (warnings.size() > 0) {
                final List<String> descriptions = Lists.newArrayList();
                for (final TimelineWarning warning : mapAndWarnings.getSecond()) {
                    descriptions.add("- " + warning.getDescription());
                }
                Joiner.on("\n").join(descriptions);
            }

            return viewData.applyUpdatedTimelines(mapAndWarnings.getFirst());
        });
    }
    // endregion

    // region Mapping between view and data coordinates
    /**
     * Construct a new {@link ViewData} from {@code window} with a {@link Timeline} holding a single
     * unknown {@link TimeSpan} for each channel in the window.
     *
     * @param window The {@link Window} for which to create a {@link ViewData}
     * @return A new {@link ViewData} from {@code window}.
     */
    protected ViewData makeUnknownViewData(final Window window) {
        final Map<ChannelData, Timeline> timelines = Maps.newHashMap();
        for (final ChannelData channel : channelsSlice(window.getChannelRange())) {
            // The unknown span covers exactly the window's date range, e.g. a 3 h window starting
            // at 20:00 gives one span of 10,800,000 ms.
            final TimeSpan span = TimeSpan.makeUnknownTimeSpan(
                    window.getDateRange().getStartDate(),
                    window.getDateRange().getDurationMillis()
            );
            final Timeline timeline = new Timeline();
            timeline.add(span);
            timelines.put(channel, timeline);
        }
        return new ViewData(window, mChannels, timelines);
    }

    /**
     * Builds a {@link Timeline} for each of the channels in a given {@link GridSegment}.
     *
     * @param segment A {@link GridSegment} containing Guide data to transform into a {@link Timeline}
     * @return A {@link Pair} containing a map from {@link ChannelData} to its corresponding {@link Timeline}
     * as well as a list of any errors encountered while building the {@link Timeline}s.
     */
    private Pair<Map<ChannelData, Timeline>, List<TimelineWarning>> makeTimelinesFromSegment(final GridSegment segment) {
        // All timelines built from this segment are bounded by its own date range, not the
        // window's.
        final DateRange range = dateRangeForGridIndex(segment.getIndex());

        final Map<ChannelData, Timeline> timelines = Maps.newHashMap();
        final List<TimelineWarning> warnings = Lists.newArrayList();
        for (final Map.Entry<Integer, List<AiringElement>> element : segment.getElements().entrySet()) {
            final int channelIndex = element.getKey();
            final List<AiringElement> elements = element.getValue();

            // The keys are absolute channel indices (see makeGridSegment), so they index mChannels
            // directly.
            final ChannelData channel = mChannels.get(channelIndex);

            // If any airings in the row overlap or are out of order, the whole row becomes a
            // single error span over the segment, instead of a timeline that contradicts itself.
            final List<TimelineWarning> integrityWarnings = validateElementIntegrity(elements);
            if (!integrityWarnings.isEmpty()) {
                warnings.addAll(integrityWarnings);
                timelines.put(channel, makeErrorTimeline(range));
                continue;
            }

            final List<ElementSpan> elementSpans = Lists.newArrayList();
            for (final AiringElement airing : elements) {
                elementSpans.add(ElementSpan.makeFromElement(airing));
            }

            final Pair<Timeline, List<TimelineWarning>> timelineAndWarnings = makeTimelineFromElementSpans(elementSpans, range, channel.getNumber());
            warnings.addAll(timelineAndWarnings.getSecond());
            timelines.put(
                channel,
                timelineAndWarnings.getFirst()
            );
        }
        return new Pair<>(timelines, warnings);
    }

    /**
     * Turns one row of elements into contiguous spans. Error spans stretch to meet their
     * neighbouring airings, and gaps between two airings become empty spans.
     */
    private static Pair<Timeline, List<TimelineWarning>> makeTimelineFromElementSpans(final List<ElementSpan> airings, final DateRange segmentDuration, final String channelNumber) {
        final List<ElementSpan> filteredElements = Lists.newArrayList();
        // Collapses runs of consecutive errors into one, so each gap between known airings gets a
        // single error span. For example, [A, E, E, A] becomes [A, E, A]. At i == 0, prev is the
        // element itself, which is why the first element is added by its own branch.
        for (int i = 0; i < airings.size(); i++) {
            final ElementSpan current = airings.get(i);
            final ElementSpan prev = airings.get(Math.max(0, i - 1));
            if (i == 0) filteredElements.add(current);
            else if (!(prev.getKind() == ElementSpan.Kind.ERROR && current.getKind() == ElementSpan.Kind.ERROR)) {
                filteredElements.add(current);
            }
        }

        final List<TimeSpan> timeSpans = Lists.newArrayList();
        final List<TimelineWarning> warnings = Lists.newArrayList();
        for (int i = 0; i < filteredElements.size(); i++) {
            final ElementSpan element = filteredElements.get(i);
            switch (element.getKind()) {
                case ERROR: {
                    final Date start;
                    // An error span starts where the nearest earlier airing ends and stops where
                    // the nearest later airing begins. Missing neighbours fall back to the segment
                    // edges. Example: airings end at 20:00 and next starts at 20:30, so the error
                    // span is 20:00 plus 1,800,000 ms.
                    final Date potentialStart = previousKnownTimeFrom(i, filteredElements);
                    if (potentialStart != null) start = potentialStart;
                    else start = segmentDuration.getStartDate();

                    final Date end;
                    final Date potentialEnd = nextKnownTimeFrom(i, filteredElements);
                    if (potentialEnd != null) end = potentialEnd;
                    else end = segmentDuration.getEndDate();

                    final long duration = DateUtil.intervalSinceDateMillis(start, end);

                    final TimeSpan errorSpan = TimeSpan.makeErrorTimeSpan(start, duration);
                    timeSpans.add(errorSpan);

                    warnings.add(new ElementErrorWarning(channelNumber, errorSpan.getStart(), errorSpan.getDurationMillis()));

                    break;
                }
                case AIRING: {
                    final ElementSpan.Airing airing = element.cast();
                    final TimeSpan timeSpan = TimeSpan.makeAiringTimeSpan(airing.getAiring(), airing.getShow());

                    // A gap is inserted only between two airings. After an error span there is no
                    // gap, because that span already reaches this airing's start.
                    final TimeSpan prev = ListUtil.lastOrNull(timeSpans);
                    // Only a strictly positive gap becomes an empty span. Touching airings, where
                    // end equals start, get no gap.
                    if (prev != null && prev.isAiring() && prev.getEnd().before(timeSpan.getStart())) {
                        final long gapDuration = DateUtil.intervalSinceDateMillis(prev.getEnd(), timeSpan.getStart());
                        final TimeSpan gap = TimeSpan.makeEmptyTimeSpan(prev.getEnd(), gapDuration);

                        timeSpans.add(gap);
                        warnings.add(new DisjointAiringsWarning(channelNumber, gap.getStart(), gap.getDurationMillis()));
                    }
                    timeSpans.add(timeSpan);
                    break;
                }
            }
        }

        return new Pair<>(new Timeline(timeSpans), warnings);
    }

    private static Date previousKnownTimeFrom(final int i, final List<ElementSpan> elements) {
        // Looks only at elements before i, nearest first.
        final List<ElementSpan> reversed = Lists.reverse(Lists.newArrayList(elements.subList(0, i)));
        for (final ElementSpan element : reversed) {
            if (element.getKind() == ElementSpan.Kind.AIRING) {
                return element.<ElementSpan.Airing>cast().getAiring().getAiringInfo().getEndDate();
            }
        }
        return null;
    }

    private static Date nextKnownTimeFrom(final int i, final List<ElementSpan> elements) {
        // The sublist starts at i itself, but the element at i is an error when this is called, so
        // the first airing found is always after it.
        final List<ElementSpan> subList = elements.subList(i, elements.size());
        for (final ElementSpan element : subList) {
            if (element.getKind() == ElementSpan.Kind.AIRING) {
                return element.<ElementSpan.Airing>cast().getAiring().getAiringInfo().getAirDate();
            }
        }
        return null;
    }

    private static Timeline makeErrorTimeline(final DateRange range) {
        final TimeSpan error = TimeSpan.makeErrorTimeSpan(range.getStartDate(), range.getDurationMillis());
        return new Timeline(Lists.newArrayList(error));
    }
    // endregion

    // region View-space/data-space mapping helpers
    /**
     * Returns a {@link List} of {@link ChannelData} for each channel indicated by {@code range}
     *
     * @param range The channel range for which to return the results
     * @return A list of channel data
     */
    protected List<ChannelData> channelsSlice(final ChannelRange range) {
        final int start = range.getStart();
        // A negative start means no channels are visible, so the result is empty rather than an
        // out-of-range sublist.
        if (start < 0) return Lists.newArrayList();
        final int end = start + range.getLength();
        // The returned list is a view of mChannels, not a copy.
        return mChannels.subList(start, end);
    }

    /**
     * Returns a list of {@link GridIndex}es that intersect with {@code window}. The resulting
     * {@link GridSegment}s can be used to build a {@link ViewData} from {@link AiringElement}s.
     *
     * @param window The view to be used for the lookup
     * @return A list of {@link GridIndex}es that correspond to the given window
     */
    private List<GridIndex> gridSegmentIndicesIntersecting(final Window window) {
        final int channelOffset = window.getChannelRange().getStart();
        // Same rule as channelsSlice: a negative channel offset intersects no segments.
        if (channelOffset < 0) return Lists.newArrayList();
        final int channelLength = window.getChannelRange().getLength();

        final Date dateOffset = window.getDateRange().getStartDate();
        final long dateLength = window.getDateRange().getDurationMillis();

        return mGrid.indicesIntersecting(channelOffset, channelLength, dateOffset, dateLength);
    }
    // endregion

    // region Converting between view/data origins and lengths
    private DateRange dateRangeForGridIndex(final GridIndex index) {
        final Date startDate = mGrid.getOriginForSegment(index);
        final long durationMillis = mGrid.getSegmentDurationMillis();
        return DateRange.createWithOffsetFrom(startDate, durationMillis);
    }
    // endregion

    // region Schedule Read Implementation
    /**
     * Loads {@link GuideAiring} and {@link GuideShow} data from the API to construct a corresponding {@link GridSegment}.
     *
     * @param index The {@link GridIndex} describing the {@link GridSegment} to fetch from the API.
     * @param freshness An {@link APIStatus} value describing how stale the data can be before requesting, or waiting for new data to be returned
     * @return An {@link Observable} that emits a single {@link GridSegment} containing the API data.
     */
    public Observable<GridSegment> loadGridSegment(final GridIndex index, final APIStatus freshness) {
        final Date date = mGrid.getOriginForSegment(index);
        final List<GuideChannel> chunk = mGrid.getChannelsForSegment(index);
        final List<ObjectPath> chunkPaths = Lists.newArrayList();
        for (final GuideChannel channel : chunk) chunkPaths.add(channel.getPath());

        final DateRange airings = DateRange.createWithOffsetFrom(
                date,
                mGrid.getOptions().getSegmentDurationMillis()
        );

        // Shows are not part of the airings response. They are fetched in a second step, and the
        // segment is rebuilt with them.
        return mApi.loadGuideAiringsForDateRange(airings, chunkPaths, freshness)
            // Validate response and create a GridSegment out of it
            .map(resp -> createGridSegment(index, chunkPaths, resp))

            // Gather a list of all Shows referenced by Airings in this grid
            // Fetch the Shows, and apply any updates to the GridSegment
            .flatMap(segment -> {
                final FulfilledList<GuideShow> showCollection = FulfilledList.createWithPaths(segment.getAllShowPaths(), GuideShow.class);
                return mApi.loadFulfilledCollection(showCollection, GuideShow.class, freshness)
                    .map(show -> segment.applyShows(extractUpdates(show)));
            })

            // Only the last, fully updated segment is emitted.
            .takeLast(1)

            .doOnSubscribe(s -> {
            }).doOnError(t -> {}).doOnComplete(() -> {
            });
    }

    /**
     * Read a {@link GridSegment} through the {@link APIProvider} using
     * {@link DateRange} and channels calculated from the {@link GridIndex}.
     *
     * @param index The {@link GridIndex} to load
     * @return An {@link Observable} that will emit a single {@link GridSegment}
     */
    public Observable<GridSegment> readGridSegment(final GridIndex index) {
        final Date date = mGrid.getOriginForSegment(index);
        final List<GuideChannel> chunk = mGrid.getChannelsForSegment(index);
        final List<ObjectPath> chunkPaths = Lists.newArrayList();
        for (final GuideChannel channel : chunk) chunkPaths.add(channel.getPath());

        final DateRange airings = DateRange.createWithOffsetFrom(
                date,
                mGrid.getOptions().getSegmentDurationMillis()
        );

        return mApi.readGuideAiringsForDateRange(airings, chunkPaths)
            // Validate response and create a GridSegment out of it
            .map(resp -> createGridSegment(index, chunkPaths, resp))

            // Gather a list of all Shows referenced by Airings in this grid
            // Fetch the Shows, and apply any updates to the GridSegment
            .flatMap(segment -> {
                final FulfilledList<GuideShow> showCollection = FulfilledList.createWithPaths(segment.getAllShowPaths(), GuideShow.class);
                return mApi.readFulfilledCollection(showCollection, GuideShow.class)
                    .map(resp -> segment.applyShows(extractUpdates(resp)));
            })

            // Only the last, fully updated segment is emitted.
            .takeLast(1)

            .doOnSubscribe(s -> {
            }).doOnError(t -> {}).doOnComplete(() -> {
            }).compose(new addToQueue<>(mQueue));
    }

    /**
     * Emits the {@link GridSegment} loaded through {@link #loadGridSegment(GridIndex, APIStatus)}, followed by the
     * segment read through {@link #readGridSegment(GridIndex)} with updates to its {@link GuideAiring}s applied as
     * they are observed.
     *
     * @param index The {@link GridIndex} of the segment to subscribe to
     * @return A stream of {@link GridSegment}s that combine all the data from both of the input streams
     */
    public Observable<GridSegment> subscribeGridSegment(final GridIndex index) {
        // First a load with APIStatus.STALE, then a read that keeps following airing updates.
        // Errors from the load are turned into completion, so the read part still runs after a
        // failed load. Errors from the read reach the caller and trigger its retry.
        return Observable.concat(
            loadGridSegment(index, APIStatus.STALE).onErrorComplete(),
            readGridSegment(index).switchMap(initialSegment -> {
                final List<ObjectPath> airingPaths = initialSegment.getAllAiringPaths();
                // Each batch of changed airings is applied on top of the previous result, starting
                // from the read segment, and each step is emitted.
                return mApi.observeBatchObjects(airingPaths, GuideAiring.class, false).scan(initialSegment, GridSegment::applyAirings);
            })
        );
    }
    // endregion

    // region GridSegment Creation
    private GridSegment createGridSegment(final GridIndex index, final List<ObjectPath> chunkPaths, final FulfilledSectionedList<GuideChannel, GuideAiring> createdElements) {
        // Rejects responses whose channels differ from the requested ones. This must happen before
        // building the segment, because makeGridSegment maps sections to channels by position.
        validateChannels(createdElements, chunkPaths);
        return makeGridSegment(index, createdElements);
    }

    private static FulfilledSectionedList<GuideChannel, GuideAiring> validateChannels(final FulfilledSectionedList<GuideChannel, GuideAiring> elements, final List<ObjectPath> chunkPaths) {
        final List<ObjectPath> createdPaths = FulfilledSectionedList.getAllSectionPaths(elements);
        // An unexpected channel set fails the stream with InvalidResponseException instead of
        // producing a misaligned segment.
        if (!ListUtil.valuesEqual(createdPaths, chunkPaths)) throw new InvalidResponseException("Unexpected set of GuideChannels from 200 OK response.");
        return elements;
    }

    private static List<TimelineWarning> validateElementIntegrity(final List<AiringElement> elements) {
        GuideAiring prev = null;
        for (final AiringElement element : elements) {
            // Elements without an airing are skipped, so ordering is checked between the airings
            // around them.
            if (!(element.getAiring().isPresent())) continue;
            final GuideAiring airing = element.getAiring().get();
            // Any overlap, even 1 ms where the previous end is after the next start, counts as out
            // of order. Only the first such pair is reported.
            if (prev != null && prev.getAiringInfo().getEndDate().after(airing.getAiringInfo().getAirDate())) {
                return Lists.<TimelineWarning>newArrayList(new OutOfOrderWarning(prev, airing));
            }
            prev = airing;
        }

        return Lists.newArrayList();
    }

    private GridSegment makeGridSegment(final GridIndex index, final FulfilledSectionedList<GuideChannel, GuideAiring> elements) {
        // Converts the segment's channel offset into the absolute index of its first channel. For
        // example, offset 2 with 10 channels per segment gives 20.
        final int channelStart = index.getChannelOffset() * mGrid.getOptions().getSegmentChannels();

        final Map<Integer, List<AiringElement>> parsedElements = Maps.newHashMap();
        final List<FulfilledSection<GuideChannel, GuideAiring>> sections = elements.getSections();
        for (int i = 0; i < sections.size(); i++) {
            final FulfilledSection<GuideChannel, GuideAiring> section = sections.get(i);
            // Section i belongs to the i-th requested channel of this segment. This relies on
            // validateChannels having matched the response to the requested paths.
            final int channelIndex = channelStart + i;

            final List<AiringElement> airingElements = Lists.newArrayList();
            for (final Fulfilled<GuideAiring> fulfilledAiring : section.getObjects()) {
                airingElements.add(makeAiringElement(fulfilledAiring));
            }
            parsedElements.put(channelIndex, airingElements);
        }
        return new GridSegment(index, parsedElements);
    }

    private static AiringElement makeAiringElement(final Fulfilled<GuideAiring> fulfilledAiring) {
        final Optional<GuideAiring> airing = fulfilledAiring.getValue();
        if (airing.isPresent()) return new AiringElement.Airing(airing.get());
        else return new AiringElement.Error(fulfilledAiring.getPath());
    }

    private static <T extends ObjectType, U extends Iterable<Fulfilled<T>>> Map<ObjectPath, T> extractUpdates(final U fulfilledObjects) {
        final Map<ObjectPath, T> updatedObjects = Maps.newHashMap();
        for (final Fulfilled<T> fulfilled : fulfilledObjects) {
            // Only fulfilled objects, loaded or stale, become updates. Anything else leaves the
            // segment's existing value for that path untouched.
            if (fulfilled.isLoaded() || fulfilled.isStale()) {
                final T object = fulfilled.getObject();
                // Keyed by the object's own path, so a duplicate path keeps the last object seen.
                updatedObjects.put(object.getPath(), object);
            }
        }
        return updatedObjects;
    }
    // endregion

    // region Debug

    private static final boolean DEBUG_LOGGING_ENABLED = false;

    // endregion
}
