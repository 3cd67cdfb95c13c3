package com.raltania.tablo.leanback.ui.livetv.schedule;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.IndexPath;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.combinePrevious;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelRange;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ViewData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Window;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public final class SlidingWindowContentProvider
	implements ScheduleContentProvider {
	
	// region Declarations..................................................................................

	private static final String TAG = "SlidingWindowCP";

	public static final class Config {

		/**
		 * Extend the range of display by specifying the channels before/after the
		 * current view bounds to update for.
		 */
		private final int mExpandPreChannels = 2;
		private final int mExpandPostChannels = 6;
		/**
		 * Extend the range of display by specifying the time intervals (millis) before/after
		 * the current view bounds to update for.
		 */
		private final long mExpandPreTimeIntervalMillis = TimeUnit.MINUTES.toMillis(90);
		private final long mExpandPostTimeIntervalMillis = TimeUnit.HOURS.toMillis(4);
		/**
		 * Segment interval in milliseconds.
		 */
		private final long mSegmentIntervalMillis = TimeUnit.MINUTES.toMillis(30);
		/**
		 * The default duration for the Live TV schedule.
		 */
		private final long mDefaultAvailableDurationMillis = TimeUnit.HOURS.toMillis(24);

		/**
		 * Subscription updates are throttled by this interval.
		 */
		private final long mThrottleIntervalMillis = TimeUnit.SECONDS.toMillis(1);

		/**
		 * Optional end date limit.
		 */
		private final Date mEndDate;

		/**
		 * Create a new config with default values.
		 */
		public Config() {

			mEndDate = null;

		}

		/**
		 * Allow the setting of an optional end date limit.
		 *
		 * @param endDate the end date limit, or null for none.
		 */
		public Config(Date endDate) {

			mEndDate = endDate;

		}

		public Optional<Date> getEndDate() {
			return Optional.fromNullable(mEndDate);
		}

		public long getDefaultAvailableDurationMillis() {
			return mDefaultAvailableDurationMillis;
		}

		public long getThrottleIntervalMillis() {
			return mThrottleIntervalMillis;
		}

		public long getExpandPreTimeIntervalMillis() {
			return mExpandPreTimeIntervalMillis;
		}

		public long getExpandPostTimeIntervalMillis() {
			return mExpandPostTimeIntervalMillis;
		}

		public long getSegmentIntervalMillis() {
			return mSegmentIntervalMillis;
		}

		public int getExpandPostChannels() {
			return mExpandPostChannels;
		}

		public int getExpandPreChannels() {
			return mExpandPreChannels;
		}

	}

	/**
	 * The schedule to pull data from.
	 */
	private final Schedule mSchedule;

	/**
	 * Changesets are throttled and computed on this single-threaded scheduler, keeping
	 * generation/application of the view data model sequential.
	 */
	private final Scheduler mChangesetScheduler;

	/**
	 * The view to push updates to.
	 */
	private final WeakReference<ScheduleView> mScheduleView;

	/**
	 * The window currently subscribed to.
	 */
	private Optional<Window> mSubscribedWindow;

	/**
	 * Our current snapshot of view data.
	 */
	private Optional<ViewData> mCurrentViewData;

	/**
	 * Config
	 */
	private final Config mConfig;

	/**
	 * Our current subscription to changes, for either:
	 *
	 * <ol>
	 *     <li>Our default/target window.</li>
	 *     <li>Our expanded window, updating for parts outside of our current target window.</li>
	 * </ol>
	 */
	private Disposable mDisposable;

	/**
	 * Keep track of unload state.
	 */
	private boolean mUnloaded;

	// endregion

	// region Constructors.............................................................................

	public SlidingWindowContentProvider(Schedule schedule, ScheduleView view) {

		this(schedule, view, new Config());
	}

	public SlidingWindowContentProvider(Schedule schedule, ScheduleView view, Config config) {

		mSchedule = schedule;
		mScheduleView = new WeakReference<>(view);
		mConfig = config;

		// A single-threaded executor means throttled emissions, the scan and the changeset pairing
		// all run one at a time, so each changeset is computed from the view data produced by the
		// one before it.
		mChangesetScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
		mCurrentViewData = Optional.absent();

		// Registers with the view before any data exists; the getters throw until onReloadFromDate
		// sets the view data.
		mScheduleView.get().setContentProvider(this);

	}

	// endregion

	// region Subscription..................................................................................

	private ViewData createInitialViewDataFor(Window window) {

		// On a reload after data is already held, the existing data is shifted instead of read
		// again.
		if (mCurrentViewData.isPresent()) {

			// Simply shift the date range, as the expanded parts should already have been loaded.
			return mCurrentViewData.get().shift(window.getDateRange());

		} else {

			// Just read a generic window.
			return mSchedule.read(window);
		}

	}

	/**
	 * Requires onReloadFromDate to have run first; any earlier subscription is disposed before the
	 * new one starts.
	 */
	private void startSubscriptionWith(Window targetWindow) {

		if (!mCurrentViewData.isPresent()) {
			throw new IllegalStateException(
				"startSubscriptionWith(Window) called before onReloadFromDate(Date)");
		}

		ViewData initialViewData = mCurrentViewData.get();

		clearWindowSubscription();

		mSubscribedWindow = Optional.of(targetWindow);

		// The scan seeds from the snapshot taken above, so each subscription diffs against the
		// view data current when it started, and combinePrevious pairs every new snapshot with the
		// one before it to build a changeset.
		mDisposable = mSchedule
			.subscribe(targetWindow)
			.throttleLast(mConfig.getThrottleIntervalMillis(), TimeUnit.MILLISECONDS,
				mChangesetScheduler)
			.scan(initialViewData, ViewData::applyUpdatedViewData)
			.compose(new combinePrevious<>(initialViewData, ViewDataChangeset::new))
			.filter(ViewDataChangeset::hasChanges)
			.doOnError(err -> Timber.e(err, "startSubscriptionWith() error"))
			.onErrorComplete() // Only log error from above, and swallow following onError event.
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new safeDisposableObserver<ViewDataChangeset>() {

				@Override
				public void onNext(ViewDataChangeset viewDataChangeset) {
					updateViewData(viewDataChangeset);
				}

			});

	}

	/**
	 * Evaluates whether we need to resubscribe for updates given the window that is currently
	 * in view.
	 *
	 * @param visibleWindow The window currently in view.
	 */
	private void resubscribeForVisibleWindow(Window visibleWindow) {

		Timber.d("resubscribeForVisibleWindow: Evaluating updated visible window for subscription: "
			+ visibleWindow);

		if (!mSubscribedWindow.isPresent()) {

			// No subscription started, so expand the current view by the configured parameters.
			Window expandedWindow = expandWindow(visibleWindow);
			Timber.d("resubscribeForVisibleWindow: No previous window -- subscribing to "
				+ "expanded window: " + expandedWindow);
			startSubscriptionWith(expandedWindow);

		} else if (!visibleWindow.isSubwindowOf(mSubscribedWindow.get())) {

			// There is already a subscription (or pending subscription window), but we have moved
			// out of its bounds.
			Window expandedWindow = expandWindow(visibleWindow);
			Timber.d("resubscribeForVisibleWindow: Left previous window -- resubscribing to "
				+ "expanded window: " + expandedWindow);
			startSubscriptionWith(expandedWindow);

		}

	}

	/**
	 * Expands the visible window by the configured channel and time margins, clamped to the
	 * bounds of the current view data.
	 *
	 * @param visibleWindow the window currently in view.
	 * @return the expanded window.
	 */
	private Window expandWindow(Window visibleWindow) {

		if (!mCurrentViewData.isPresent()) {
			throw new IllegalStateException(
				"expandWindow(Window) called before onReloadFromDate(Date)");
		}

		ViewData viewData = mCurrentViewData.get();
		int expandedStartChannel;
		{
			final int min = viewData.getWindow().getChannelRange().getStart();
			final int max = visibleWindow.getChannelRange().getStart() - mConfig
				.getExpandPreChannels();
			// Takes the later of visible start minus the pre margin and the view data's first
			// channel, e.g. visible start 1 with a margin of 2 gives -1, clamped to 0.
			expandedStartChannel = Math.max(max, min);
		}
		int expandedEndChannel;
		{
			final int min = viewData.getWindow().getChannelRange().getEnd();
			final int max = visibleWindow.getChannelRange().getEnd() + mConfig
				.getExpandPostChannels();
			// Takes the earlier of visible end plus the post margin and the view data's channel
			// end, so the expansion never runs past the loaded channels.
			expandedEndChannel = Math.min(max, min);
		}
		Date expandedStartDate;
		{
			final long min = viewData.getWindow().getDateRange().getStartDate().getTime();
			final long max = DateUtil.dateByAddingInterval(
				visibleWindow.getDateRange().getStartDate(), -mConfig
					.getExpandPreTimeIntervalMillis()).getTime();
			// The start moves back by 90 minutes but never before the view data's start date.
			expandedStartDate = new Date(Math.max(max, min));
		}
		Date expandedEndDate;
		{
			final long min = viewData.getWindow().getDateRange().getEndDate().getTime();
			final long max = DateUtil.dateByAddingInterval(
				visibleWindow.getDateRange().getEndDate(), mConfig
					.getExpandPostTimeIntervalMillis()).getTime();
			// The end moves forward by 4 hours but never past the view data's end date.
			expandedEndDate = new Date(Math.min(max, min));
		}

		// Window takes a start plus a length, so the clamped ends become a channel count and a
		// duration in milliseconds.
		return new Window(expandedStartChannel, expandedEndChannel - expandedStartChannel,
			expandedStartDate, expandedEndDate.getTime() - expandedStartDate.getTime());
	}

	private void updateViewData(ViewDataChangeset viewDataChangeset) {

		// The snapshot is stored even after unload or once the view is collected, so the getters
		// keep matching the latest data.
		mCurrentViewData = Optional.of(viewDataChangeset.getNextViewData());

		ScheduleView scheduleView;
		// The view is held weakly; updates are dropped once it is gone or after unload().
		if (!mUnloaded && (scheduleView = mScheduleView.get()) != null) {
			// Index paths use the channel position as the section and the span position within
			// that channel as the item.
			scheduleView.beginBatchUpdates()
				.reloadIndexPaths(extractRefreshedIndexes(viewDataChangeset))
				.deleteIndexPaths(extractDeletedIndexes(viewDataChangeset))
				.insertIndexPaths(extractInsertedIndexes(viewDataChangeset))
				.commit();
		}

	}

	private List<IndexPath> extractRefreshedIndexes(ViewDataChangeset viewDataChangeset) {

		List<IndexPath> indexPaths = Lists.newArrayList();

		for (int i = 0; i < viewDataChangeset.size(); i++) {
			for (final int index : viewDataChangeset.get(i).getUpdatedIndexSet()) {
				indexPaths.add(new IndexPath(i, index));
			}
		}

		return indexPaths;

	}

	private List<IndexPath> extractDeletedIndexes(ViewDataChangeset viewDataChangeset) {

		List<IndexPath> indexPaths = Lists.newArrayList();

		for (int i = 0; i < viewDataChangeset.size(); i++) {
			for (final int index : viewDataChangeset.get(i).getDeletedIndexSet()) {
				indexPaths.add(new IndexPath(i, index));
			}
		}

		return indexPaths;

	}

	private List<IndexPath> extractInsertedIndexes(ViewDataChangeset viewDataChangeset) {

		List<IndexPath> indexPaths = Lists.newArrayList();

		for (int i = 0; i < viewDataChangeset.size(); i++) {
			for (final int index : viewDataChangeset.get(i).getInsertedIndexSet()) {
				indexPaths.add(new IndexPath(i, index));
			}
		}

		return indexPaths;

	}

	// endregion

	// region ScheduleContentProvider...................................................................

	@Override
	public void onVisibleRegionChanged(ScheduleRegion visibleRegion) {

		resubscribeForVisibleWindow(new Window(visibleRegion.getChannels().getStart(),
			visibleRegion.getChannels().getLength(), visibleRegion.getStartDate(),
			visibleRegion.getDurationMillis()));

	}

	@Override
	public int getChannelCount() {

		if (!mCurrentViewData.isPresent()) {
			throw new IllegalStateException("ViewData not initialised");
		}

		return mCurrentViewData.get().getChannels().size();

	}

	@Override
	public int getSpanCountForChannel(int channel) {

		if (!mCurrentViewData.isPresent()) {
			throw new IllegalStateException("ViewData not initialised");
		}

		return mCurrentViewData.get().get(channel).size();

	}

	@Override
	public TimeSpan getSpanAt(IndexPath indexPath) {

		return getSpanAt(indexPath.getSection(), indexPath.getItem());

	}

	@Override
	public TimeSpan getSpanAt(int channel, int index) {

		if (!mCurrentViewData.isPresent()) {
			throw new IllegalStateException("ViewData not initialised");
		}

		return mCurrentViewData.get().get(channel).get(index);

	}

	@Override
	public ChannelData getChannelAt(int channel) {

		if (!mCurrentViewData.isPresent()) {
			throw new IllegalStateException("ViewData not initialised");
		}

		return mCurrentViewData.get().getChannels().get(channel);

	}

	@Override
	public ScheduleTimeBehaviour getTimeBehaviour() {

		return new ScheduleTimeBehaviour.Live(mConfig.getDefaultAvailableDurationMillis());

	}

	@Override
	public void onReloadFromDate(Date newStartDate) {

		ChannelRange allChannels = new ChannelRange(0, mSchedule.getChannels().size());
		DateRange targetDateRange = DateRange.createWithOffsetFrom(newStartDate,
			mConfig.getDefaultAvailableDurationMillis());

		if (mConfig.getEndDate().isPresent()) {

			Date targetEndDate = mConfig.getEndDate().get();

			// An end date earlier than the new start is clamped to the start, which gives an empty
			// range rather than a negative one.
			if (mConfig.getEndDate().get().getTime() < newStartDate.getTime()) {
				targetEndDate = newStartDate;
			}

			// Create range with custom end date
			targetDateRange = new DateRange(newStartDate, targetEndDate);

		}

		// The target window always covers every channel; narrowing to the visible region happens
		// only later, in expandWindow.
		Window targetWindow = new Window(allChannels, targetDateRange);

		// The old subscription is cleared before the data is replaced, so its stream cannot apply
		// changesets based on the previous data.
		clearWindowSubscription();
		mCurrentViewData = Optional.of(createInitialViewDataFor(targetWindow));

	}

	@Override
	public void unload() {

		// Set before disposing, so a changeset already queued on the main thread does not reach
		// the view.
		mUnloaded = true;

		// Remove our window subscription.
		clearWindowSubscription();

	}

	private void clearWindowSubscription() {

		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}

		// With no subscribed window, the next visible-region change starts a fresh expanded
		// subscription.
		mSubscribedWindow = Optional.absent();

	}

	// endregion

}
