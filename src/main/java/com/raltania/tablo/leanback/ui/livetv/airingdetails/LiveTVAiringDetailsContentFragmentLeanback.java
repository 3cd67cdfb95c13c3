package com.raltania.tablo.leanback.ui.livetv.airingdetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.options.airing.select.GuideAiringDetailsOptionsViewData;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.guide.conflicts.AlreadyResolvingDialog;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.guide.conflicts.ConflictResolverKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.common.ReadMoreKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.airing.AiringOptionsKey;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;
import com.raltania.tablo.leanback.ui.widgets.segmented.SegmentedButtonGroup;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.extensions.VMActionExtensionsKt;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleState;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.AiringDetailsViewModel;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.Properties;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.optionalDoneValues;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Shows one airing's details and schedule controls. Every Rx binding is created in onStart and
 * disposed in onStop, so no binding outlives the visible fragment.
 */
public final class LiveTVAiringDetailsContentFragmentLeanback extends LeanbackFragment {

	private static final String ARG_KEY_AIRING_PATH = "LiveTVAiringDetailsContentFragmentLeanback." +
		"ARG_KEY_AIRING_PATH";
	@Inject
	Backstack mBackstack;

	private LiveTVAiringDetailsView mView;
	private AiringDetailsViewModel mViewModel;
	/**
	 * Caches the latest non-empty Properties so that later subscribers, such as the one-second
	 * timer, get the current value immediately instead of waiting for the next emission.
	 */
	private BehaviorSubject<Properties> mProperties = BehaviorSubject.create();
	private Disposable mDisposable;
	/**
	 * Relays schedule-option taps from the view. Taps made while no subscriber is bound (between
	 * onStop and onStart) are dropped.
	 */
	private PublishSubject<LiveTVAiringDetailsView.ScheduleOption> mShowScheduleRuleSelectedEvents =
		PublishSubject.create();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Injection happens before super.onCreate so that mBackstack is set before any base-class
		// code runs.
		LeanbackInjection.get().inject(this);

		super.onCreate(savedInstanceState);

		// The airing path must be supplied through createArguments or create; the view model is
		// keyed by this path.
		ObjectPath airingPath = (ObjectPath) getParcelableArgument(ARG_KEY_AIRING_PATH);
		mViewModel = TabloViewModelProviders.of(this).get(AiringDetailsViewModel.class, airingPath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = new LiveTVAiringDetailsView(getActivity());
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Configure the clicking events for the plot details container
		mView.setPlotDetailsClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				presentPlotDetails();
			}
		});
		// Each selected segment is pushed into the event stream and turned into a schedule update
		// by bindShowScheduleUpdates.
		mView.setScheduleOptionSelectListener(option -> mShowScheduleRuleSelectedEvents.onNext(option));
		mView.setResolveConflictClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				presentConflictResolver(view.getContext());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		View view = getView();
		// getView() is null if onCreateView produced no view; in that case nothing is bound and
		// onStop has nothing to dispose.
		if (view != null) {
			mDisposable = setupBindings(view.getContext());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Setting the field to null after disposing makes a second onStop, or an onStop with no
		// bindings, a no-op.
		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}
	}

	private Disposable setupBindings(Context context) {
		CompositeDisposable disposable = new CompositeDisposable();

		// Transform stream of VM Properties to BehaviorSubject of Properties
		disposable.add(ObservableExtensionsKt.relayValues(getProperties(), mProperties));

		// The bindings below read mProperties, so they only update once the relay above has
		// delivered a value.
		disposable.add(bindProperties());
		disposable.add(bindShowActionSpinnerVisibility());
		disposable.add(bindShowActionBarEnabled());
		disposable.add(bindShowScheduleUpdates());
		disposable.add(bindShowScheduleActionBarLabels());
		disposable.add(bindScheduleBarVisibility());
		disposable.add(bindWatchAction(context));
		disposable.add(bindRecordAction());
		disposable.add(bindToggleScheduleButtonText());
		disposable.add(bindRecordButtonVisibility());
		disposable.add(bindWatchButtonVisibility());
		disposable.add(bindRelativeDisplayTimeUpdates());
		disposable.add(bindPresentAiringOptions());
		disposable.add(bindAiringOptionsVisibility());
		disposable.add(bindAiringOptionsButtonVisibility());

		return disposable;
	}

	/**
	 * Each tick takes the latest cached Properties. Until a first Properties arrives, take(1)
	 * waits, and switchMap drops that wait when the next tick comes, so no ticks pile up.
	 */
	private Disposable bindRelativeDisplayTimeUpdates() {
		// Emit every second; jump to most recent value based on subscription time
		return Observable.interval(1000, TimeUnit.MILLISECONDS, Schedulers.computation())
			.toFlowable(BackpressureStrategy.LATEST)
			.toObservable()
			.switchMap(l -> mProperties.take(1))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new safeDisposableObserver<Properties>() {
				@Override
				public void onNext(Properties properties) {
					mView.updateRelativeDisplayTime(properties);
				}
			});
	}

	/**
	 * Bind the visibility of the Watch button
	 *
	 * @return the Disposable for the binding
	 */
	private Disposable bindWatchButtonVisibility() {
		Observable<Boolean> watchable = mViewModel.isWatchable();
		return mView.bindWatchButtonVisibility(watchable);
	}

	/**
	 * Bind the visibility of the Record button
	 *
	 * @return the Disposable for the binding
	 */
	private Disposable bindRecordButtonVisibility() {
		Observable<Boolean> recordActionVisible = mViewModel.isRecordActionVisible();
		return mView.bindRecordButtonVisibility(recordActionVisible);
	}

	/**
	 * Bind the display of the Toggle Airing Schedule text in the button
	 *
	 * @return the disposable to control the binding
	 */
	private Disposable bindToggleScheduleButtonText() {
		// Emits a new label on every Properties change, including when the value is the same,
		// because no distinctUntilChanged is applied.
		Observable<String> observable =
			mProperties
				.map(properties -> properties.getAiringScheduleState().isRequested())
				.map(isRequested -> {
					// The singular, capitalized kind is only used in the "record" label; the
					// "don't record" label takes no argument.
					LocalizedString localizedAiringKind = mViewModel.getAiringDisplayKind();
					localizedAiringKind.setPluralize(false);
					localizedAiringKind.setCapitalize(true);
					String airingKind = localizedAiringKind.getLocalizedString(getActivity());

					if (isRequested) {
						// If the airing is currently scheduled to be recorded
						return getResources().getString(R.string.livetv_airing_details_dont_record_airing_button_text);
					} else {
						return getResources().getString(R.string.livetv_airing_details_record_airing_button_text,
							airingKind);
					}
				});

		return mView.bindToggleScheduleButtonText(observable);
	}

	/**
	 * Binds the availability and text of the Schedule buttons in the Schedule Action Bar
	 *
	 * @return the disposable to cancel the binding
	 */
	private Disposable bindShowScheduleActionBarLabels() {
		// Read the airing kind from the VM
		LocalizedString localizedAiringKind = mViewModel.getAiringDisplayKind();
		// The plural form fits the whole-show choices ("record all"/"record new"). The option
		// order here sets the order of the segments.
		localizedAiringKind.setPluralize(true);
		localizedAiringKind.setCapitalize(true);
		String airingKind = localizedAiringKind.getLocalizedString(getActivity());

		// Create the localized strings using the airing kind
		String recordAllString = getResources().getString(R.string.common_record_all_airing_button_text,
			airingKind);
		String recordNewString = getResources().getString(R.string.common_record_new_airing_button_text, airingKind);

		// Don't need to worry about showing the airing kind for unrecord button
		String unrecordString = getResources().getString(R.string.common_unschedule_airing_button_text);

		ArrayList<SegmentedButtonGroup.Option> options = Lists.newArrayList(
			LiveTVAiringDetailsView.createOption(
				LiveTVAiringDetailsView.ScheduleOption.SCHEDULE_OPTION_RECORD_ALL.getOption(),
				recordAllString),
			LiveTVAiringDetailsView.createOption(
				LiveTVAiringDetailsView.ScheduleOption.SCHEDULE_OPTION_RECORD_NEW.getOption(),
				recordNewString),
			LiveTVAiringDetailsView.createOption(
				LiveTVAiringDetailsView.ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE.getOption(),
				unrecordString)
		);

		// The labels are computed once per binding and emitted a single time; a locale change
		// takes effect on the next onStart.
		return mView.bindShowScheduleActionBarLabels(Observable.just(options));
	}

	/**
	 * Binds the display of the Schedule Action Bar to the ability to schedule an airing
	 *
	 * @return the Disposable to control the binding
	 */
	private Disposable bindScheduleBarVisibility() {
		Observable<Boolean> schedulable = mViewModel.isSchedulable();

		// Reads the view model stream directly rather than mProperties, and combineLatest waits
		// for both sources. When the airing is not schedulable, absent is sent so the view can
		// hide the bar.
		return Observable.combineLatest(getProperties(), schedulable, (properties, isSchedulable) -> {
			if (!isSchedulable) {
				return Optional.<Properties>absent();
			}

			return Optional.of(properties);
		})
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new safeDisposableObserver<Optional<Properties>>() {
				@Override
				public void onNext(Optional<Properties> properties) {
					mView.updateScheduleBar(properties);
				}
			});
	}

	/**
	 * Controls the display of the airing options bar for the {@link LiveTVAiringDetailsContentFragmentLeanback} object.
	 */
	private Disposable bindAiringOptionsVisibility() {
		return getProperties()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Properties>() {
					@Override
					public void onNext(Properties properties) {
						boolean shouldDisplay;

						ObjectPath path = properties.getAiring().getPath();
						// The options bar needs the feature enabled, a schedule state other than
						// NONE, and a guide airing that is neither a movie nor a manual program.
						// Offsets are passed on even when the bar is hidden.
						if ((properties.isAiringOptionsFeatureEnabled()) &&
								properties.getAiringScheduleState() != AiringScheduleState.NONE &&
								path.getKind().isGuideAiring() &&
								path.getKind() != ObjectKind.GUIDE_MOVIE_AIRING &&
								path.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
							shouldDisplay = true;
						} else {
							shouldDisplay = false;
						}
						Optional<ScheduleOffsets> scheduleOffsets = properties.getAiring()
								.getScheduleInfo()
								.getScheduleOffsets();
						GuideAiringDetailsOptionsViewData guideAiringDetailsOptionsViewData =
								new GuideAiringDetailsOptionsViewData(shouldDisplay, scheduleOffsets);

						mView.updateAiringOptionsBarView(guideAiringDetailsOptionsViewData);
					}
				});
	}

	/**
	 * Controls the visibility of the options button for the {@link LiveTVAiringDetailsContentFragmentLeanback} object.
	 */
	private Disposable bindAiringOptionsButtonVisibility() {
		return mViewModel.subscribeAiringOptionsButtonVisible()
				.distinctUntilChanged()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Boolean>() {
					@Override
					public void onNext(Boolean isVisible) {
						mView.setAiringOptionsButtonVisible(isVisible);
					}
				});
	}

	/**
	 * Start playback action if the button is pressed
	 *
	 * @return the Disposable to control the bindings
	 */
	private Disposable bindWatchAction(Context context) {
		// Errors from the watch action are turned into completion, so a failed play request
		// launches nothing and does not end the binding.
		return mView.bindWatchAction(mViewModel.getWatchAction(), action -> action.execute()
			.onErrorComplete()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new safeDisposableObserver<ObjectPath>() {
				@Override
				public void onNext(ObjectPath playablePath) {
					PlayerActivity.launch(context, playablePath);
				}
			}));
	}

	/**
	 * Toggles the record action if the button is pressed
	 *
	 * @return the Disposable to control the bindings
	 */
	private Disposable bindRecordAction() {
		return mView.bindRecordAction(mViewModel.getToggleAiringScheduleAction(), VMActionExtensionsKt.defaultExecutor());
	}

	/**
	 * Binds the default action when the options menu button is selected.
	 */
	private Disposable bindPresentAiringOptions() {
		// The navigation runs on the main thread when the action executes, and the view model's
		// current airing path is read at that moment.
		VMAction0<Void> action = VMAction0.createFromCompletable(() ->
			Completable.fromRunnable(() ->
				mBackstack.goTo(new AiringOptionsKey(mViewModel.getAiringPath())))
				.subscribeOn(AndroidSchedulers.mainThread()));
		return mView.bindAiringOptionsButton(action, VMActionExtensionsKt.defaultExecutor());
	}

	private Disposable bindShowActionSpinnerVisibility() {
		Observable<Boolean> observable = mViewModel.getUpdateShowScheduleAction().isExecuting().distinctUntilChanged();
		return mView.bindShowScheduleIsExecuting(observable);
	}

	private Disposable bindShowActionBarEnabled() {
		// Keeps the bar enabled while an update is running, so it does not go disabled mid-request
		// even if the action reports itself disabled.
		Observable<Boolean> actionBarEnabled =
				Observable.combineLatest(
						mViewModel.getUpdateShowScheduleAction().isEnabled(),
						mViewModel.getUpdateShowScheduleAction().isExecuting(),
						(isEnabled, isExecuting) -> isEnabled || isExecuting)
						.distinctUntilChanged();
		return mView.bindShowScheduleIsEnabled(actionBarEnabled);
	}

	/**
	 * Binds the stream of events from {@link #mShowScheduleRuleSelectedEvents}
	 * so we can map the events to a {@link ShowScheduleState} and do something with it
	 *
	 * @return the disposable for the binding
	 */
	private Disposable bindShowScheduleUpdates() {
		// concatMapCompletable handles taps one at a time in order; a tap made during an update
		// waits for that update to finish.
		return mShowScheduleRuleSelectedEvents
			.concatMapCompletable(scheduleOption -> {
				// Perform the action so we receive the result and/or error
				ShowScheduleState action = showScheduleStateForOption(scheduleOption);
				return mViewModel
					.getUpdateShowScheduleAction()
					.execute(action)
					// Ignore the value so the completable completes
					// so we can continue to watch our event stream
					.ignoreElements();
			})
			.onErrorComplete()
			.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	/**
	 * Launches the plot details for the current airing
	 */
	private void presentPlotDetails() {
		ObjectPath airingPath = (ObjectPath) getParcelableArgument(ARG_KEY_AIRING_PATH);
		mBackstack.goTo(new ReadMoreKey(airingPath));
	}

	/**
	 * Present the conflict resolver key for the current airing
	 * <p>
	 * Shows a dialog instead if the conflict resolver is already in the backstack
	 */
	private void presentConflictResolver(Context context) {
		ConflictResolverKey conflictResolverKey = ConflictResolverKey.create((ObjectPath) getParcelableArgument(ARG_KEY_AIRING_PATH));
		// Relies on ConflictResolverKey equality, so a key built from the same path matches one
		// already in the history.
		if (!mBackstack.getHistory().contains(conflictResolverKey)) {
			mBackstack.goTo(conflictResolverKey);
		} else {
			AlreadyResolvingDialog.show(context);
		}
	}

	/**
	 * Converts the schedule option selected by the user to a ShowScheduleState
	 *
	 * @param scheduleOption the option selected by the user
	 * @return the ScheduleState to store
	 */
	private ShowScheduleState showScheduleStateForOption(LiveTVAiringDetailsView.ScheduleOption scheduleOption) {
		switch (scheduleOption) {
			case SCHEDULE_OPTION_RECORD_ALL:
				return ShowScheduleState.ALL;
			case SCHEDULE_OPTION_RECORD_NEW:
				return ShowScheduleState.NEW;
			case SCHEDULE_OPTION_UNSCHEDULE:
				return ShowScheduleState.NONE;
			default:
				// Only reached if ScheduleOption gains a value that this switch does not map.
				throw new IllegalStateException("Unknown button option: " + scheduleOption);
		}
	}

	/**
	 * Convenience method to simplify getting the properties for the VM
	 *
	 * @return the {@link Properties} object for access as well as binding to the UI.
	 */
	private Observable<Properties> getProperties() {
		// Only completed, present values are passed on; loading and absent states are filtered
		// out, so subscribers never see null.
		return mViewModel.getProperties()
			.compose(new optionalDoneValues<>())
			.filter(Optional::isPresent)
			.map(Optional::get);
	}

	/**
	 * Bind the properties to be used to control the UI
	 *
	 * @return the disposable to cancel the UI binding
	 */
	private Disposable bindProperties() {
		return mProperties
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeWith(new safeDisposableObserver<Properties>() {
				@Override
				public void onNext(Properties properties) {
					mView.updateViewState(properties);
				}
			});
	}

	/**
	 * The same bundle format is read back by onCreate, presentPlotDetails and
	 * presentConflictResolver through ARG_KEY_AIRING_PATH.
	 */
	public static Bundle createArguments(ObjectPath airingPath) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_KEY_AIRING_PATH, airingPath);
		return args;
	}

	public static LiveTVAiringDetailsContentFragmentLeanback create(ObjectPath airingPath) {
		LiveTVAiringDetailsContentFragmentLeanback fragment = new LiveTVAiringDetailsContentFragmentLeanback();
		fragment.setArguments(createArguments(airingPath));
		return fragment;
	}
}
