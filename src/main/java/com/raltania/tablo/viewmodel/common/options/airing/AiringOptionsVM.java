/*
 * The view model drives the options screen for one guide airing: it rejects unsupported paths at
 * construction, takes its state stream from ContentSources, and hands the provider's didOpen
 * stream to the base class as the state reloader. That state stream combines the airing, its show
 * and an image URL generator into Loading, Error or Ready. Two select actions just emit the class
 * of the offset-select view model to open, and each is enabled only while the state is Ready and
 * the airing has not started. The use-defaults action reads the current state once and, if it is
 * Ready, writes zero offsets with no source for that airing.
 */
package com.raltania.tablo.viewmodel.common.options.airing;

import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.options.airing.select.AiringOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.airing.select.EndOffsetOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.airing.select.StartOffsetOptionSelectVM;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

public final class AiringOptionsVM extends StatefulViewModel<AiringOptionsVM.State> {

  /**
   * Closed hierarchy: the private constructor lets only the nested subclasses extend it, so every
   * State is one of Loading, Deleted, Ready or Error, and the is* checks test which one it is at
   * runtime.
   */
  public static abstract class State {

    private State() {}

    public boolean isLoading() {
      return this instanceof Loading;
    }

    public boolean isDeleted() {
      return this instanceof AiringOptionsVM.State.Deleted;
    }

    public boolean isReady() {
      return this instanceof Ready;
    }

    public boolean isError() {
      return this instanceof AiringOptionsVM.State.Error;
    }

    /**
     * The cast is unchecked and erased, so nothing is checked here; a wrong target type fails with
     * ClassCastException where the caller uses the result, which is why usingReadyState checks
     * instanceof before casting.
     */
    @SuppressWarnings("unchecked")
    public <T extends State> T cast() {
      return (T) this;
    }

    public static final class Loading extends State {
      @Override
      public String toString() {
        return "State.Loading()";
      }
    }

    public static final class Deleted extends State {
      @Override
      public String toString() {
        return "State.Deleted()";
      }
    }

    /**
     * Both fields are dereferenced by equals and hashCode, so they must be non-null for a Ready
     * state to be compared or hashed.
     */
    public static final class Ready extends State {

      private final ObjectPath mAiringPath;
      private final AiringOptionsViewData mViewData;

      public Ready(final ObjectPath airingPath, final AiringOptionsViewData viewData) {
        super();
        mAiringPath = airingPath;
        mViewData = viewData;
      }

      public ObjectPath getAiringPath() {
        return mAiringPath;
      }

      public AiringOptionsViewData getViewData() {
        return mViewData;
      }

      @Override
      public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ready ready = (Ready) o;

        if (!mAiringPath.equals(ready.mAiringPath)) return false;
        return mViewData.equals(ready.mViewData);

      }

      @Override
      public int hashCode() {
        // Combines the two field hashes with the usual multiplier of 31, matching the fields that
        // equals compares.
        int result = mAiringPath.hashCode();
        result = 31 * result + mViewData.hashCode();
        return result;
      }

      @Override
      public String toString() {
        return "Ready{"
                + "mAiringPath="
                + mAiringPath
                + ", mViewData="
                + mViewData
                + '}';
      }
    }

    /**
     * Wraps the user-facing exception, and equality delegates entirely to it, so two Error states
     * are equal exactly when their exceptions are equal.
     */
    public static final class Error extends State {

      private final UserException mUserException;

      public Error(final UserException error) {
        super();
        mUserException = error;
      }

      public UserException getUserException() {
        return mUserException;
      }

      @Override
      public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Error error = (Error) o;
        return mUserException.equals(error.mUserException);

      }

      @Override
      public int hashCode() {
        return mUserException.hashCode();
      }

      @Override
      public String toString() {
        return "State.Error(error: '" + mUserException + "')";
      }
    }
  }

  /**
   * The second constructor accepts any implementation of these five calls, so the view model
   * depends on this abstraction rather than on Tablo itself.
   */
  public static abstract class APIProvider {

    public static APIProvider createFromTablo(final Tablo tablo) {
      return new APIProvider() {

        public Observable<GuideAiring> subscribeGuideAiring(final ObjectPath airingPath) {
          // Every call in this provider wraps the raw API stream in the same retryWithBackoff
          // transformer, so a failing call is retried before its error reaches the state stream or
          // an action.
          return tablo.getAPI()
                  .subscribeGuideAiring(airingPath)
                  .compose(
                          new retryWithBackoff<>(
                                  3, BackoffStrategy.exponential(500, 2, 30 * 1000)));
        }

        public Observable<GuideShow> subscribeGuideShow(final ObjectPath showPath) {
          return tablo.getAPI()
                  .subscribeGuideShow(showPath)
                  .compose(
                          new retryWithBackoff<>(
                                  3, BackoffStrategy.exponential(500, 2, 30 * 1000)));
        }

        public Completable updateAiringScheduleOffsets(
                final ObjectPath airingPath, final ScheduleOffsets scheduleOffsets) {
          // The API call returns a stream, and ignoreElements turns it into a Completable that
          // completes or errors when that stream does, dropping any emitted values.
          return tablo.getAPI()
                  .updateGuideAiringScheduleOffsets(airingPath, scheduleOffsets)
                  .compose(
                          new retryWithBackoff<>(
                                  3, BackoffStrategy.exponential(500, 2, 30 * 1000)))
                  .ignoreElements();
        }

        public Single<ImageURLGenerator> getImageURLGenerator() {
          // firstOrError keeps only the first generator emitted; if the stream completes without
          // emitting, the Single fails instead.
          return tablo.getAPI()
                  .getImageURLGenerator()
                  .compose(
                          new retryWithBackoff<>(
                                  3, BackoffStrategy.exponential(500, 2, 30 * 1000)))
                  .firstOrError();
        }

        public Observable<Object> didOpen() {
          return tablo.didOpen()
                  .compose(
                          new retryWithBackoff<>(
                                  3, BackoffStrategy.exponential(500, 2, 30 * 1000)));
        }
      };
    }

    public abstract Observable<GuideAiring> subscribeGuideAiring(final ObjectPath airingPath);

    public abstract Observable<GuideShow> subscribeGuideShow(final ObjectPath showPath);

    public abstract Completable updateAiringScheduleOffsets(
            final ObjectPath airingPath, final ScheduleOffsets offsets);

    public abstract Single<ImageURLGenerator> getImageURLGenerator();

    public abstract Observable<Object> didOpen();
  }

  private final APIProvider mApi;
  private final ObjectPath mGuideAiringPath;

  private final VMAction0<Class<? extends AiringOptionSelectVM>> mSelectStartOffsetAction;
  private final VMAction0<Class<? extends AiringOptionSelectVM>> mSelectEndOffsetAction;
  private final VMAction0<Void> mUseDefaultsAction;

  /**
   * Convenience constructor that builds the default provider from the Tablo and delegates to the
   * checking constructor.
   */
  public AiringOptionsVM(final Tablo tablo, final ObjectPath guideAiringPath) {
    this(APIProvider.createFromTablo(tablo), guideAiringPath);
  }

  public AiringOptionsVM(final APIProvider api, final ObjectPath guideAiringPath) {
    super();

    // Both checks run before any field is set, so a rejected path never yields an instance;
    // ContentSources.subscribeState repeats the same two checks.
    if (!guideAiringPath.getKind().isGuideAiring()) {
      throw new IllegalArgumentException("Path is not for a GuideAiring: " + guideAiringPath);
    }

    if (guideAiringPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
      throw new IllegalArgumentException(
              "Airing options not supported for Manual Programs: " + guideAiringPath);
    }

    mApi = api;
    mGuideAiringPath = guideAiringPath;

    // When run, each select action's result is only the select view-model class, leaving it to the
    // caller to open that screen.
    mSelectStartOffsetAction =
            VMAction0.createFromSingle(() -> createOptionSelectAction(StartOffsetOptionSelectVM.class));

    mSelectEndOffsetAction =
            VMAction0.createFromSingle(() -> createOptionSelectAction(EndOffsetOptionSelectVM.class));

    mUseDefaultsAction = VMAction0.createFromCompletable(this::createUseDefaultsAction);
  }

  @Override
  protected Observable<Object> onCreateStateReloader() {
    return mApi.didOpen();
  }

  @Override
  protected Observable<AiringOptionsVM.State> onCreateStateSource() {
    return ContentSources.subscribeState(mApi, mGuideAiringPath);
  }

  @Override
  protected void onSetupBindings(final CompositeDisposable bindings) {
    // A single composite is registered, so disposing the base class's bindings also tears down
    // both enabled-state subscriptions.
    bindings.add(bindActionsEnabled());
  }

  public ObjectPath getGuideAiringPath() {
    return mGuideAiringPath;
  }

  public VMAction0<Class<? extends AiringOptionSelectVM>> getSelectStartOffsetAction() {
    return mSelectStartOffsetAction;
  }

  public VMAction0<Class<? extends AiringOptionSelectVM>> getSelectEndOffsetAction() {
    return mSelectEndOffsetAction;
  }

  public VMAction0<Void> getUseDefaultsAction() {
    return mUseDefaultsAction;
  }

  /**
   * Groups the two enable bindings so that disposing the returned Disposable disposes both.
   */
  private Disposable bindActionsEnabled() {
    final CompositeDisposable disp = new CompositeDisposable();
    disp.add(bindSelectStartOffsetActionEnabled());
    disp.add(bindSelectEndOffsetActionEnabled());
    return disp;
  }

  private Disposable bindSelectStartOffsetActionEnabled() {
    // Each binding calls subscribeShouldEnableSelectOffset separately, so each one opens its own
    // guide-airing subscription.
    return mSelectStartOffsetAction.bindEnabled(subscribeShouldEnableSelectOffset());
  }

  private Disposable bindSelectEndOffsetActionEnabled() {
    return mSelectEndOffsetAction.bindEnabled(subscribeShouldEnableSelectOffset());
  }

  private Observable<Boolean> subscribeShouldEnableSelectOffset() {
    // Because the constructor rejects manual-program airings, this is a single constant false
    // value; as a one-shot stream it still gives combineLatest the emission it needs from every
    // source.
    final Observable<Boolean> isManual =
            Observable.just(mGuideAiringPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING);
    // Despite the name, this emits true while the airing's broadcast state is not started;
    // distinctUntilChanged passes on only changes.
    final Observable<Boolean> isAlreadyStarted =
            mApi.subscribeGuideAiring(mGuideAiringPath)
                    .map(guideAiring -> BroadcastState.create(guideAiring.getAiringInfo()))
                    .map(BroadcastState::isNotStarted)
                    .distinctUntilChanged();

    // combineLatest emits only after all three sources have emitted once. For example, an airing
    // not yet started (true) in a Ready state (true) that is not manual (false) gives true; once
    // the airing starts, the first input turns false and the action is disabled.
    return Observable.<Boolean, Boolean, Boolean, Boolean>combineLatest(
            isAlreadyStarted,
            stateIsReady(),
            isManual,
            (isNotStarted, isReady, isManualProgram) -> isNotStarted && isReady && !isManualProgram)
            .distinctUntilChanged();
  }

  /**
   * Writes ScheduleOffsets(NONE, 0, 0), the same value AiringOptionsViewData falls back to when an
   * airing has no offsets.
   */
  private Completable createUseDefaultsAction() {
    return usingReadyState(
            readyState -> {
              final ObjectPath airingPath = readyState.getAiringPath();
              // The Completable is turned into an Observable to fit the Function type of
              // usingReadyState, and the outer ignoreElements turns the result back into a
              // Completable.
              return mApi.updateAiringScheduleOffsets(
                      airingPath, new ScheduleOffsets(ScheduleOffsets.OffsetSource.NONE, 0L, 0L))
                      .toObservable();
            })
            .ignoreElements();
  }

  private Single<Class<? extends AiringOptionSelectVM>> createOptionSelectAction(
          final Class<? extends AiringOptionSelectVM> optionSelectVM) {
    // Emits the given class unchanged; the identity map does not alter the value.
    return Single.just(optionSelectVM).map(vm -> vm);
  }

  /**
   * take(1) uses only the first state that getState delivers, so the action works from one
   * snapshot. A non-Ready state produces an IllegalStateException error without calling block; for
   * example, running use-defaults while Loading fails without touching the API.
   */
  private <T> Observable<T> usingReadyState(
          final Function<State.Ready, Observable<T>> block) {
    return getState()
            .take(1)
            .flatMap(
                    state -> {
                      if (!(state instanceof State.Ready)) {
                        return Observable.error(
                                new IllegalStateException(
                                        "Cannot execute action while in state: " + state));
                      }

                      return block.apply(state.<State.Ready>cast());
                    });
  }

  /**
   * Maps every state emission, repeated ones included; subscribeShouldEnableSelectOffset collapses
   * repeats with its own distinctUntilChanged.
   */
  private Observable<Boolean> stateIsReady() {
    return getState().map(state -> state instanceof State.Ready);
  }
}
