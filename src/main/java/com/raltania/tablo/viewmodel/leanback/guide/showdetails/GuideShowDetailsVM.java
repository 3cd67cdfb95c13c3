/*
 * View model for a guide show's details screen. Its state comes from ContentSources and is
 * reloaded whenever the Tablo's didOpen stream emits. It owns a schedule-update action that
 * dispatches on the show path kind. That action is enabled only while the API reports a
 * subscription and the path's schedule options exclude NONE. The view model also caches one
 * airing-details view model per airing path until it is cleared, when each cached one is unloaded.
 */
package com.raltania.tablo.viewmodel.leanback.guide.showdetails;

import com.google.common.collect.Maps;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.APIProvider;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleOptions;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleState;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Map;

public final class GuideShowDetailsVM extends ShowDetailsVM {

    public GuideShowDetailsVM(final TabloProvider tabloProvider, final ObjectPath showPath) {
        // blockingGet blocks the calling thread until the provider supplies a Tablo.
        this(tabloProvider.getTablo().blockingGet(), showPath);
    }

    public GuideShowDetailsVM(final Tablo tablo, final ObjectPath showPath) {
        mTablo = tablo;
        mShowPath = showPath;

        // Series and sport updates emit the schedule state rebuilt from the rule the server
        // returns. A manual-program update completes without emitting any value. Every other kind
        // fails with a user-facing exception.
        mUpdateShowScheduleAction = new VMAction1<>(scheduleState -> {
            switch (showPath.getKind()) {
                case GUIDE_SERIES:
                    return updateGuideSeries(tablo, showPath, scheduleState);
                case GUIDE_SPORT:
                    return updateGuideSport(tablo, showPath, scheduleState);
                case GUIDE_MANUAL_PROGRAM:
                    return updateGuideManualProgram(tablo, showPath, scheduleState).toObservable();
                default:
                    String errMsg = "Cannot modify schedule rule for: %s. Only Series/Sport are supported.";
                    return Observable.error(
                            UserExceptions.fromException(
                                    new IllegalStateException(
                                            String.format(errMsg, showPath)
                                    )
                            )
                    );
            }
        });
    }

    @Override
    protected Observable<Object> onCreateStateReloader() {
        return mTablo.didOpen();
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        return ContentSources.subscribeState(mTablo, mShowPath);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Each cached airing view model is unloaded before the map is cleared, so none stays
        // loaded after this view model goes away.
        for (Map.Entry<ObjectPath, GuideAiringDetailsVM> entry : mCachedAiringVMs.entrySet()) {
            entry.getValue().unload();
        }
        mCachedAiringVMs.clear();
    }

    @Override
    protected void onSetupBindings(CompositeDisposable bindings) {
        bindings.add(bindActionsEnabled());
    }

    /**
     * Returns the same instance for repeated calls with one airing path, until onCleared empties
     * the cache.
     */
    public GuideAiringDetailsVM createAiringDetailsVM(final ObjectPath airingPath) {

        GuideAiringDetailsVM vm = mCachedAiringVMs.get(airingPath);
        if (vm == null) {
            vm = new GuideAiringDetailsVM(mTablo, airingPath);
            mCachedAiringVMs.put(airingPath, vm);
        }
        return vm;
    }

    @Override
    public ObjectPath getShowPath() {
        return mShowPath;
    }

    @Override
    public Completable onShowDeleted() {
        // Completes on the first Deleted state. A DeletedException from the state stream also
        // counts as completion, while any other error is passed on.
        return getState()
                .filter(State::isDeleted)
                .take(1)
                .ignoreElements()
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof DeletedException) {
                        return Completable.complete();
                    }
                    return Completable.error(throwable);
                });
    }

    public VMAction1<ShowScheduleState, ShowScheduleState> getUpdateShowScheduleAction() {
        return mUpdateShowScheduleAction;
    }

    private Disposable bindActionsEnabled() {
        CompositeDisposable compositeDisposable = new CompositeDisposable();

        compositeDisposable.add(bindUpdateShowScheduleActionEnabled());

        return compositeDisposable;
    }

    private Disposable bindUpdateShowScheduleActionEnabled() {

        // switchMap drops the previous inner value on each subscription change. When subscribed,
        // the action is enabled only if the path's schedule options do not contain NONE.
        Observable<Boolean> enableAction = mTablo.getAPI().isSubscribed()
                .switchMap(isSubscribed -> {
                    if (isSubscribed) {
                        return Observable.just(
                                !ShowScheduleOptions.optionsForPath(mShowPath).contains(ShowScheduleOptions.NONE));
                    } else  {
                        return Observable.just(false);
                    }
                });

        return mUpdateShowScheduleAction.bindEnabled(enableAction);
    }

    public Observable<Boolean> hasSubscription() {
        // Repeated equal subscription values are suppressed, so observers see only changes.
        return mTablo.getAPI().isSubscribed()
                .distinctUntilChanged();
    }

    public static abstract class API extends APIProvider {

        @SuppressWarnings("unused")
        public static API createFrom(TabloProvider provider) {
            // The class is abstract, so an empty anonymous subclass is returned.
            return new API(provider) {
                // no-op
            };
        }

        public API(TabloProvider api) {
            super(api);
        }
    }

    private static Observable<ShowScheduleState> updateGuideSeries(final Tablo tablo,
                                                                   final ObjectPath path,
                                                                   final ShowScheduleState state) {

        // Sends the series schedule held in the state, then rebuilds a state from the schedule
        // rule in the response. Failures become user-facing exceptions.
        return tablo.getAPI().updateGuideSeries(path, state.getSeriesSchedule())
                .map(configsGuideSeries -> ShowScheduleState.createFromSeriesSchedule(configsGuideSeries.getScheduleRule()))
                .onErrorResumeNext(throwable -> Observable.error(UserExceptions.fromException(throwable)));
    }

    private static Observable<ShowScheduleState> updateGuideSport(final Tablo tablo,
                                                                  final ObjectPath path,
                                                                  final ShowScheduleState state) {

        // Sends the sport schedule held in the state, then rebuilds a state from the schedule rule
        // in the response. Failures become user-facing exceptions.
        return tablo.getAPI().updateGuideSport(path, state.getSportSchedule())
                .map(configsGuideSport -> ShowScheduleState.createFromSportSchedule(configsGuideSport.getScheduleRule()))
                .onErrorResumeNext(throwable -> Observable.error(UserExceptions.fromException(throwable)));
    }

    private static Completable updateGuideManualProgram(final Tablo tablo,
                                                        final ObjectPath path,
                                                        final ShowScheduleState state) {

        // The program is deleted only when the requested state is NONE. Any other state completes
        // at once without an API call.
        if (state != ShowScheduleState.NONE) {
            return Completable.complete();
        }
        return tablo.getAPI().deleteGuideManualProgram(path);
    }

    private final Tablo mTablo;
    private final ObjectPath mShowPath;
    private VMAction1<ShowScheduleState, ShowScheduleState> mUpdateShowScheduleAction;
    /**
     * This cache is filled by createAiringDetailsVM and emptied in onCleared.
     */
    private Map<ObjectPath, GuideAiringDetailsVM> mCachedAiringVMs = Maps.newHashMap();
}
