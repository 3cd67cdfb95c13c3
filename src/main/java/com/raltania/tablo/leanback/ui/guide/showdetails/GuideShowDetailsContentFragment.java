/*
 * Shows the details of one guide show on a Leanback screen: the show's title, info, plot, images,
 * schedule controls, options bar and a list of its airings, where an airing can be expanded to its
 * own details. onCreate reads the show path and an optional airing path from the arguments and
 * gets a GuideShowDetailsVM for the show. onStart builds every Rx binding between the view model
 * and the view. onStop disposes them and may rewrite the top backstack key so it carries the
 * focused airing. Three subjects carry shared state: the latest view model state, the focused
 * airing, and airing click events. Airing details view models are made in three ways: after focus
 * rests on an airing, at once on a click, or once the list is ready for a deep-linked airing path.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails;

import com.zhuinden.simplestack.StateChange;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.Pair;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsShowSection.ScheduleOption;
import com.raltania.tablo.leanback.ui.guide.showdetails.airinglist.AiringListContentProvider;
import com.raltania.tablo.leanback.ui.guide.showdetails.airinglist.GuideAiringListView;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.keys.ManualProgramEditorKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.common.ReadMoreKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.guide.GuideShowDetailsKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.options.show.ShowOptionsKey;
import com.raltania.tablo.model.objects.guide.GuideMovie;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.collection.ContentProvider;
import com.raltania.tablo.ui.extensions.VMActionExtensionsKt;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleState;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;
import com.raltania.tablo.viewmodel.leanback.guide.showdetails.AiringState;
import com.raltania.tablo.viewmodel.leanback.guide.showdetails.GuideShowDetailsVM;
import com.raltania.tablo.viewmodel.leanback.guide.showdetails.ShowProperties;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * A {@link LeanbackFragment} to display show-level details for a given guide show.
 */
public final class GuideShowDetailsContentFragment extends LeanbackFragment {
  /**
   * Focus must stay on one airing for 1000 ms before its details view model is created. The
   * switchMap in bindExpandFocusedAiring drops a pending timer when another airing gains focus, so
   * scrolling past airings creates nothing.
   */
  private static final long AIRING_DETAILS_COMMIT_DELAY_MS = 1000L;
  /**
   * Argument keys written by createArguments and read back in onCreate; both sides must use the
   * same constants.
   */
  private static final String ARGS_KEY_AIRING_PATH = "GuideShowDetailsContentFragment.ARGS_KEY_AIRING_PATH";
  private static final String ARGS_KEY_SHOW_PATH = "GuideShowDetailsContentFragment.ARGS_KEY_SHOW_PATH";
  /**
   * Holds only the most recent provider; onCreateContentProvider unloads the previous one before
   * replacing it.
   */
  private AiringListContentProvider mAiringListContentProvider;
  @Inject
  Backstack mBackstack;
  private CompositeDisposable mDisposable;
  private GuideShowDetailsView mView;
  private GuideShowDetailsVM mViewModel;
  /**
   * Replays the latest view model state to subscribers that arrive late; usingReadyState reads
   * from here, and setupBindings connects it to mViewModel.getState() while the fragment is
   * started.
   */
  private BehaviorSubject<ShowDetailsVM.State> mViewModelState = BehaviorSubject.create();
  /**
   * Latest focused airing from the view, absent when none; bindExpandFocusedAiring and
   * bindSelectedAiring read it, and onStop reads its last value to build the backstack key.
   */
  private BehaviorSubject<Optional<GuideAiringElementViewData>> mFocusedAiring = BehaviorSubject
      .create();
  /**
   * Receives exactly one value in onCreate: the airing path from the arguments, or absent when
   * there is no deep link.
   */
  private BehaviorSubject<Optional<ObjectPath>> mAiringPath = BehaviorSubject.create();
  /**
   * Click events only; the emitted object is ignored and only its arrival matters.
   */
  private PublishSubject<Object> mSelectFocusedAiringSubject = PublishSubject.create();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Injection happens before anything else so mBackstack is set for all later callbacks.
    LeanbackInjection.get().inject(this);
    super.onCreate(savedInstanceState);
    // Arguments are expected to come from createArguments; the show path must be present and be a
    // guide show.
    ObjectPath showPath = getArguments()
        .getParcelable(ARGS_KEY_SHOW_PATH);
    // Same check as createArguments, repeated here because arguments can also be restored; a null
    // show path is rejected, but a null airing path is allowed.
    if (showPath == null || !showPath.getKind().isGuideShow()) {
      throw new IllegalArgumentException("Given path is not a GuideShow: " + showPath);
    }
    ObjectPath airingPath = getArguments()
        .getParcelable(ARGS_KEY_AIRING_PATH);
    if (airingPath != null && !airingPath.getKind().isGuideAiring()) {
      throw new IllegalArgumentException("Given path is not a GuideAiring: " + airingPath);
    }
    // Optional.fromNullable maps a missing airing path to absent, which bindAiringPathDeepLink
    // filters out.
    mAiringPath.onNext(Optional.fromNullable(airingPath));
    // The view model is requested with the show path, so it is tied to this show.
    mViewModel = TabloViewModelProviders.of(this).get(GuideShowDetailsVM.class, showPath);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    mView = new GuideShowDetailsView(inflater.getContext());
    return mView;
  }

  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The view calls this generator whenever it needs a provider for its airing list view;
    // unloading the old provider first keeps only one provider loaded at a time.
    mView.generateAiringListContentProvider(new GuideShowDetailsAiringSection.ContentProviderGenerator() {
      public ContentProvider<GuideAiringElementViewData, Optional<LocalizedString>, Void> onCreateContentProvider(
          GuideAiringListView airingListView) {
        if (mAiringListContentProvider != null) {
          mAiringListContentProvider.unload();
        }
        // Emits the airing list of each Ready state and skips every other state; the airing state
        // is cast to AiringState.
        Observable airingListFromSections = mViewModel.getState()
            .filter(state -> state instanceof ShowDetailsVM.State.Ready)
            .cast(ShowDetailsVM.State.Ready.class)
            .map(ready -> ((AiringState) ready.getAiringState()).getAiringList());
        mAiringListContentProvider = new AiringListContentProvider(airingListView,
            airingListFromSections);
        return mAiringListContentProvider;
      }
    });
    mView.setOnShowPlotReadMoreClicked(new View.OnClickListener() {
      public void onClick(View v) {
        presentShowPlotFragment();
      }
    });
    // A click only signals the subject; bindSelectedAiring reads which airing is focused from
    // mFocusedAiring, not from the item passed in.
    mView.setOnFocusedAiringClickedListener(
        new GuideAiringListView.OnFocusedAiringClickedListener() {
          public void onFocusedAiringClicked(GuideAiringElementViewData item) {
            mSelectFocusedAiringSubject.onNext(new Object());
          }
        });
  }

  public void onStart() {
    super.onStart();
    // Bindings exist only between onStart and onStop, so the view is updated only while the
    // fragment is started.
    mDisposable = setupBindings();
  }

  public void onStop() {
    super.onStop();
    // Runs before the bindings are disposed, using the last focused airing held by mFocusedAiring.
    updateBackstackKeyAiringPath();
    if (mDisposable != null) {
      mDisposable.dispose();
      mDisposable = null;
    }
  }

  /**
   * Rewrites the top GuideShowDetailsKey so it carries the focused airing's path, or no airing
   * path when none is focused.
   */
  private void updateBackstackKeyAiringPath() {
    boolean isActivityBelowResumed;
    // A null activity or a resumed activity counts as not below resumed. The key is then left
    // alone, for example when this fragment stops because of navigation while the activity stays
    // resumed.
    if (getActivity() == null
        || getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
      isActivityBelowResumed = false;
    } else {
      isActivityBelowResumed = true;
    }
    // All three must hold: the airing section has focus, the activity is no longer resumed, and
    // the top key is still this screen's key type.
    if (mView.isAiringSectionFocused() && isActivityBelowResumed && mBackstack.top() instanceof GuideShowDetailsKey) {
      // The path is null when nothing has been focused yet or the last value was absent; then a
      // key with only the show path is used.
      ObjectPath path = !mFocusedAiring.hasValue() ? null : (ObjectPath) mFocusedAiring.getValue()
          .transform(GuideAiringElementViewData::getPath)
          .orNull();
      GuideShowDetailsKey key = path != null ? new GuideShowDetailsKey(mViewModel.getShowPath(),
          path) : new GuideShowDetailsKey(mViewModel.getShowPath());
      mBackstack.replaceTop(key, StateChange.REPLACE);
    }
  }

  /**
   * Every subscription goes into one composite so onStop can dispose them with a single call. The
   * two relays come first, but the order does not matter for readers, because BehaviorSubjects
   * replay their latest value to later subscribers.
   */
  private CompositeDisposable setupBindings() {
    CompositeDisposable disposables = new CompositeDisposable();
    disposables.add(
        ObservableExtensionsKt.relayValues(mViewModel.getState(), mViewModelState));
    disposables.add(
        ObservableExtensionsKt.relayValues(mView.getFocusedAiring(), mFocusedAiring));
    disposables.add(bindBackgroundImage());
    disposables.add(bindShowIsManualProgram());
    disposables.add(bindShowTitle());
    disposables.add(bindShowInfo());
    disposables.add(bindShowPlot());
    disposables.add(bindShowScheduleOptions());
    disposables.add(bindShowSchedule());
    disposables.add(bindShowOptionsState());
    disposables.add(bindPresentShowOptions());
    disposables.add(bindRecordingOptionsVisibility());
    disposables.add(bindScheduleAll());
    disposables.add(bindScheduleNew());
    disposables.add(bindScheduleNone());
    disposables.add(bindAiringPathDeepLink());
    disposables.add(bindExpandFocusedAiring());
    disposables.add(bindSelectedAiring());
    disposables.add(bindAiringListEmpty());
    return disposables;
  }

  private Disposable bindPresentShowOptions(){
    // The action navigates to the show options screen for this show; the Completable runs the
    // navigation on the main thread.
    VMAction0<Void> showOptionsAction =
        VMAction0.createFromCompletable(
            () ->
                Completable.fromRunnable(() -> mBackstack.goTo(new ShowOptionsKey(mViewModel.getShowPath())))
                    .subscribeOn(AndroidSchedulers.mainThread())
        );
    return mView.bindShowRecordingOptions(showOptionsAction, VMActionExtensionsKt.defaultExecutor());
  }

  /**
   * Sends true or false to the view for each Ready state, depending on whether its airing list is
   * empty.
   */
  private Disposable bindAiringListEmpty() {
    return mViewModel.getState()
        .filter(state -> state instanceof ShowDetailsVM.State.Ready)
        .cast(ShowDetailsVM.State.Ready.class)
        .map(ready -> ((AiringState) ready.getAiringState()).getAiringList())
        .map(airings -> airings.isEmpty())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Boolean>() {
          @Override
          public void onNext(Boolean isEmpty) {
            mView.setAiringListEmpty(isEmpty);
          }
        });
  }

  /**
   * Deep link path: for a present airing path, waits until the view first reports the airing list
   * as ready. It then creates the details view model on the main thread, expands it, and selects
   * it with the true flag. switchMap drops a pending wait if another path arrives.
   */
  private Disposable bindAiringPathDeepLink() {
    return mAiringPath
        // Filter for Optional.present values, then unpack.
        .filter(Optional::isPresent)
        .map(Optional::get)
        .switchMap(airingPath ->
            // Wait for the airing list to be ready
            mView.isAiringListDisplayReady().filter(ready -> ready).take(1).ignoreElements()
                // Create Airing Details VM
                .andThen(Observable.defer(() ->
                    Observable.just(mViewModel.createAiringDetailsVM(airingPath)))
                    .subscribeOn(AndroidSchedulers.mainThread()))
        )
        .observeOn(AndroidSchedulers.mainThread())
        // Trigger expanding airing view.
        .subscribeWith(new safeDisposableObserver<GuideAiringDetailsVM>() {
          @Override
          public void onNext(GuideAiringDetailsVM viewModel) {
            mView.setExpandedAiring(Optional.fromNullable(viewModel));
            mView.selectExpandedAiring(true);
          }
        });
  }

  /**
   * Absent focus values are filtered before the switchMap, so losing focus does not cancel a
   * pending timer; the last focused airing still expands after the delay. The timer runs on the
   * computation scheduler, while the view model is created on the main thread.
   */
  private Disposable bindExpandFocusedAiring() {
    return mFocusedAiring
        // Filter for Optional.present values, then unpack.
        .filter(Optional::isPresent)
        .map(Optional::get)
        // Switch to a VM for the focused airing in the grid view.
        .switchMap(focusedAiring -> {
          // Wait for the commit delay before creating the airing details view model
          return Observable
              .timer(AIRING_DETAILS_COMMIT_DELAY_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
              .take(1L)
              .ignoreElements()
              // Defer creating the airing details view model referenced by the grid view selection.
              .andThen(Observable.defer(() -> Observable
                  .just(mViewModel.createAiringDetailsVM(focusedAiring.getPath())))
                  .subscribeOn(AndroidSchedulers.mainThread()));
        })
        .observeOn(AndroidSchedulers.mainThread())
        // Trigger expanding airing view.
        .subscribeWith(new safeDisposableObserver<GuideAiringDetailsVM>() {
          @Override
          public void onNext(GuideAiringDetailsVM viewModel) {
            mView.setExpandedAiring(Optional.fromNullable(viewModel));
          }
        });
  }

  /**
   * Each click takes the current focused airing once, since the BehaviorSubject replays it.
   * Nothing happens if no airing was focused or the value is absent. Unlike focus, a click creates
   * and selects the details view model without any delay.
   */
  private Disposable bindSelectedAiring() {
    return mSelectFocusedAiringSubject
        .switchMap(selectEvent -> {
          return mFocusedAiring
              // Take the latest value
              .take(1)
              // Filter for Optional.present values, then unpack.
              .filter(Optional::isPresent)
              .map(Optional::get);
        })
        // Switch to a VM for the focused airing in the grid view.
        .observeOn(AndroidSchedulers.mainThread())
        // Trigger expanding airing view.
        .map(focusedAiring ->
            mViewModel.createAiringDetailsVM(focusedAiring.getPath())
        )
        .subscribeWith(new safeDisposableObserver<GuideAiringDetailsVM>() {
          @Override
          public void onNext(GuideAiringDetailsVM viewModel) {
            mView.setExpandedAiring(Optional.of(viewModel));
            mView.selectExpandedAiring();
          }
        });
  }


  /**
   * The view binds the schedule-update action to its record-all control; onErrorComplete discards
   * any error from executing it, so a failed update ends quietly.
   */
  private Disposable bindScheduleAll() {
    return mView.bindRecordAll(
        mViewModel.getUpdateShowScheduleAction(),
        updateSchedule -> updateSchedule.execute(ShowScheduleState.ALL).onErrorComplete()
            .subscribeWith(new defaultSafeDisposableObserver<>())
    );
  }

  private Disposable bindScheduleNew() {
    // Manual programs never get a record-new binding. The empty composite still gives
    // setupBindings a disposable to add and dispose.
    if (mViewModel.getShowPath().getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM) {
      // Manual Program does not support 'New'
      return new CompositeDisposable();
    } else {
      return mView.bindRecordNew(
          mViewModel.getUpdateShowScheduleAction(),
          updateSchedule -> updateSchedule.execute(ShowScheduleState.NEW).onErrorComplete()
              .subscribeWith(new defaultSafeDisposableObserver<>())
      );
    }
  }

  /**
   * Same pattern as bindScheduleAll, but it sets the show schedule to NONE.
   */
  private Disposable bindScheduleNone() {
    return mView.bindRecordNone(
            mViewModel.getUpdateShowScheduleAction(),
            updateSchedule -> updateSchedule.execute(ShowScheduleState.NONE).onErrorComplete()
                .subscribeWith(new defaultSafeDisposableObserver<>())
    );
  }

  private void presentShowPlotFragment() {
    mBackstack.goTo(new ReadMoreKey(mViewModel.getShowPath()));
  }

  /**
   * usingReadyState emits the properties once for each Ready state; each title is then pushed to
   * the view on the main thread.
   */
  private Disposable bindShowTitle() {
    return usingReadyState(ready -> Observable
        .just(ready.getShowProperties())
    )
        .map(ShowProperties::getTitle)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<String>() {
          @Override
          public void onNext(String title) {
            mView.setShowTitle(title);
          }
        });
  }

  /**
   * The air count summary is localized with the view's context before it reaches the main thread.
   */
  private Disposable bindShowInfo() {
    return usingReadyState(ready -> Observable
        .just(ready.getShowProperties())
    )
        .map(properties ->
                properties
                    .getAiringCountSummary()
                    .getLocalizedString(mView.getContext())
        )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<String>() {
          @Override
          public void onNext(String showInfo) {
            mView.setShowInfo(showInfo);
          }
        });
  }

  /**
   * An absent plot is shown as an empty string rather than leaving the previous text.
   */
  private Disposable bindShowPlot() {
    return usingReadyState(ready -> Observable
        .just(ready.getShowProperties())
    )
        .map(properties -> properties.getPlot().or(""))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<String>() {
          @Override
          public void onNext(String plot) {
            mView.setShowPlot(plot);
          }
        });
  }

  /**
   * distinctUntilChanged stops the images from reloading when a new Ready state carries the same
   * thumbnail URL. The background receives null for absent, while the poster receives the Optional
   * itself.
   */
  private Disposable bindBackgroundImage() {
    return usingReadyState(ready -> Observable
        .just(ready.getShowProperties())
    )
        .map(ShowProperties::getThumbnailURL)
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Optional<URL>>() {
          @Override
          public void onNext(Optional<URL> thumbnailUrl) {
            mView.setBackgroundImageFromURL(thumbnailUrl.orNull());
            mView.setPosterImageFromURL(thumbnailUrl);
          }
        });
  }

  /**
   * For each Ready state, sets the manual-program flag and replaces the edit click listener. The
   * listener captures that state's properties, so the editor opens for the latest show type path.
   */
  private Disposable bindShowIsManualProgram() {
    return usingReadyState(ready -> Observable
        .just(ready.getShowProperties())
    )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ShowProperties>() {
          @Override
          public void onNext(ShowProperties properties) {
            boolean isManualProgram = properties.getShowType().getPath().getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM;
            mView.setIsManualProgram(isManualProgram);
            mView.setManualProgramEditClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                mBackstack.goTo(ManualProgramEditorKey.create(properties.getShowType().getPath()));
              }
            });
          }
        });
  }

  /**
   * An absent schedule is skipped, so the checked option keeps its previous value. A schedule with
   * no matching case throws, which ends this stream.
   */
  private Disposable bindShowSchedule() {
    return usingShowProperties(properties ->
        Observable.just(properties.getSchedule())
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(schedule -> {
                  switch (schedule) {
                    case RECORD_ALL:
                      return ScheduleOption.SCHEDULE_OPTION_RECORD_ALL;
                    case RECORD_NEW:
                      return ScheduleOption.SCHEDULE_OPTION_RECORD_NEW;
                    case RECORD_NONE:
                      return ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE;
                    default:
                      throw new IllegalArgumentException(
                          "Cannot select ScheduleOption for ScheduleRule: " + schedule);
                  }
                }
            )
    )
        // Bind
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ScheduleOption>() {
          @Override
          public void onNext(ScheduleOption checkedSchedule) {
            mView.setCheckedScheduleOption(checkedSchedule);
          }
        });
  }

  /**
   * Both inputs use take(1), so combineLatest emits once: the options and schedule of the first
   * Ready state. Later schedule changes reach the view only through bindShowSchedule. For example,
   * options [RECORD_ALL, RECORD_NONE] with an absent schedule become ([SCHEDULE_OPTION_RECORD_ALL,
   * SCHEDULE_OPTION_UNSCHEDULE], absent), and the view gets that list with null.
   */
  private Disposable bindShowScheduleOptions() {
    return Observable
        .combineLatest(
            // Stream of available ScheduleOptions
            usingShowProperties(properties -> Observable.just(properties.getScheduleOptions()))
                .map(scheduleOptions -> {
                  List<ScheduleOption> uiScheduleOptions = Lists.newArrayList();
                  for (ShowProperties.Schedule schedule : scheduleOptions) {
                    // Values with no matching case are left out of the list without error, unlike
                    // the schedule mapping below.
                    switch (schedule) {
                      case RECORD_ALL:
                        uiScheduleOptions.add(ScheduleOption.SCHEDULE_OPTION_RECORD_ALL);
                        break;
                      case RECORD_NEW:
                        uiScheduleOptions.add(ScheduleOption.SCHEDULE_OPTION_RECORD_NEW);
                        break;
                      case RECORD_NONE:
                        uiScheduleOptions.add(ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE);
                        break;
                    }
                  }
                  return uiScheduleOptions;
                })
                .take(1),
            // Stream of currently selected schedule option
            usingShowProperties(properties ->
                Observable.just(properties.getSchedule())
                    .map(optionalSchedule ->
                        optionalSchedule.transform(schedule -> {
                          switch (schedule) {
                            case RECORD_ALL:
                              return ScheduleOption.SCHEDULE_OPTION_RECORD_ALL;
                            case RECORD_NEW:
                              return ScheduleOption.SCHEDULE_OPTION_RECORD_NEW;
                            case RECORD_NONE:
                              return ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE;
                            default:
                              throw new IllegalArgumentException(
                                  "Cannot select ScheduleOption for ScheduleRule: "
                                      + optionalSchedule);
                          }
                        })))
                .take(1),
            Pair::new
        )
        // Bind
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(
            new safeDisposableObserver<Pair<List<ScheduleOption>, Optional<ScheduleOption>>>() {
              @Override
              public void onNext(Pair<List<ScheduleOption>, Optional<ScheduleOption>> pair) {
                List<ScheduleOption> scheduleOptionList = pair.getFirst();
                Optional<ScheduleOption> checkedSchedule = pair.getSecond();
                mView.setEnabledScheduleOptions(
                    scheduleOptionList,
                    checkedSchedule.orNull()
                );
              }
            }
        );
  }

  /**
   * The options bar is updated only when a Ready state carries options view data; absent data
   * leaves the bar as it was.
   */
  private Disposable bindShowOptionsState() {
    return mViewModel
        .getState()
        .filter(ShowDetailsVM.State::isReady)
        .cast(ShowDetailsVM.State.Ready.class)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ShowDetailsVM.State.Ready>() {
          @Override
          public void onNext(ShowDetailsVM.State.Ready state) {
            Optional<ShowOptionsViewData> optionsViewData = state.getOptionsViewData();
            if (optionsViewData.isPresent()) {
              updateShowOptionsReadyView(optionsViewData.get());
            }
          }
        });
  }

  private void updateShowOptionsReadyView(ShowOptionsViewData viewData) {
    mView.updateShowOptionsBar(viewData);
  }

  /**
   * combineLatest emits only after both the subscription status and a Ready state have arrived,
   * and then again on each change to either. Example: a subscription with a GuideMovie gives
   * false; a subscription with any other show type gives true.
   */
  private Disposable bindRecordingOptionsVisibility() {
    return Observable.combineLatest(
        // Subscription Status
        mViewModel.hasSubscription(),
        // Show type
        usingShowProperties(properties -> Observable.just(properties.getShowType())),
        (hasSubscription, showType) -> {
          // Show Recording Options if user has subscription, and show type is not a movie.
          return !(showType instanceof GuideMovie) && hasSubscription;
        }
    ).observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Boolean>() {
          @Override
          public void onNext(Boolean showRecordingOptions) {
            mView.updateRecordingOptionsVisibility(showRecordingOptions);
          }
        });
  }

  /**
   * Filters mViewModelState to Ready states and casts them without checking type arguments. Each
   * Ready state is mapped through the given function. switchMap drops the previous inner stream
   * when a new Ready state arrives; non-Ready states are filtered first, so they do not cancel it.
   */
  private <T> Observable<T> usingReadyState(
      Function<ShowDetailsVM.State.Ready<ShowProperties, AiringState>, Observable<T>> bindings) {
    return mViewModelState
        .filter(ShowDetailsVM.State::isReady)
        .map(state -> (ShowDetailsVM.State.Ready<ShowProperties, AiringState>) state)
        .switchMap(
            (Function<ShowDetailsVM.State.Ready<ShowProperties, AiringState>, ObservableSource<T>>) readyState ->
                bindings.apply(readyState)
        );
  }

  /**
   * Shortcut over usingReadyState that passes only the state's show properties to the function.
   */
  private <T> Observable<T> usingShowProperties(
      Function<ShowProperties, Observable<T>> bindings) {
    return usingReadyState(state -> bindings.apply(state.getShowProperties()));
  }

  /**
   * Validates the same paths as onCreate. An absent airing path is stored as null, and onCreate
   * reads it back as absent.
   */
  public static Bundle createArguments(ObjectPath showPath, Optional<ObjectPath> airingPath) {
    if (!showPath.getKind().isGuideShow()) {
      throw new IllegalArgumentException("Given path is not a GuideShow: " + showPath);
    } else if (airingPath.isPresent() && !airingPath.get().getKind().isGuideAiring()) {
      throw new IllegalArgumentException("Given path is not a GuideAiring: " + airingPath.get());
    } else {
      Bundle args = new Bundle();
      args.putParcelable(ARGS_KEY_SHOW_PATH, showPath);
      args.putParcelable(ARGS_KEY_AIRING_PATH, airingPath.orNull());
      return args;
    }
  }

  public static GuideShowDetailsContentFragment create(ObjectPath showPath) {
    // Builds the fragment without a deep-linked airing.
    return create(showPath, Optional.<ObjectPath>absent());
  }

  public static GuideShowDetailsContentFragment create(ObjectPath showPath,
      Optional<ObjectPath> airingPath) {
    GuideShowDetailsContentFragment fragment = new GuideShowDetailsContentFragment();
    fragment.setArguments(createArguments(showPath, airingPath));
    return fragment;
  }
}
