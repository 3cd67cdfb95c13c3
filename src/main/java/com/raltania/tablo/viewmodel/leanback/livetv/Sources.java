/*
 * Gathers the streams a live TV Schedule depends on: the guide requirement result, the schedule
 * itself, the channels being recorded, and the date where guide data ends. load() opens each one
 * through the API's open Tablo and relays it into a BehaviorSubject, so that readers get the
 * latest value and the subjects can be read before load() has run. ensureNotCompleted turns a
 * source's completion into a ClosedException error before it is relayed. The public methods read
 * only from the subjects: waitUntilLoaded waits for the first values, and the view-data methods
 * combine them, together with account info, into LiveTVViewModel view data.
 */
package com.raltania.tablo.viewmodel.leanback.livetv;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.objects.server.TunerInfo;
import com.raltania.tablo.model.objects.server.TunerState;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.leanback.guide.GuideRequired;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridOptions;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Holds the results from all the sources required to create a Schedule and its
 * derivative sources.
 */
final class Sources {

    private final LiveTVViewModel.API                  mAPI;
    /**
     * These subjects are created without a default value, so readers see nothing until the first
     * value is relayed.
     */
    private final BehaviorSubject<GuideRequired.Result> mRequirementSubject;
    private final BehaviorSubject<Schedule>             mSchedule;
    private final BehaviorSubject<Set<ChannelID>>       mTunedChannels;
    private final BehaviorSubject<Date>                 mGuideLimitDate;
    /**
     * Null until load() and again after unload().
     */
    private CompositeDisposable mDisposable;

    public Sources( LiveTVViewModel.API api ) {
        mAPI = api;
        mRequirementSubject = BehaviorSubject.create();
        mSchedule = BehaviorSubject.create();
        mTunedChannels = BehaviorSubject.create();
        mGuideLimitDate = BehaviorSubject.create();
    }

    /**
     * Like the view model's load(): a second call while loaded returns the existing disposable and
     * subscribes nothing new.
     */
    public Disposable load() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            Timber.w("Already loaded. Ignoring load request.");
            return mDisposable;
        }

        mDisposable = new CompositeDisposable();

        Observable<GuideRequired.Result> requirementSource =
                mAPI.usingOpenTablo(tablo -> GuideRequired.subscribe(tablo, EnumSet.of(
                        GuideRequired.Options.SEEDED)));
        Observable<Schedule> scheduleSource = mAPI.usingOpenTablo(Sources::makeScheduleSource);
        Observable<Set<ChannelID>> tunedChannelsSource =
                mAPI.usingOpenTablo(Sources::makeTunedChannelsSource);
        Observable<Date> insufficientBroadcastTimeSource =
                mAPI.usingOpenTablo(Sources::makeGuideLimitDateSource);

        // Each source is wrapped so that finishing normally shows up as an error rather than a
        // silent end of the stream.
        mDisposable.add(ObservableExtensionsKt.relayValues(ensureNotCompleted(requirementSource), mRequirementSubject));
        mDisposable.add(ObservableExtensionsKt.relayValues(ensureNotCompleted(scheduleSource), mSchedule));
        mDisposable.add(ObservableExtensionsKt.relayValues(ensureNotCompleted(tunedChannelsSource), mTunedChannels));
        mDisposable.add(ObservableExtensionsKt.relayValues(ensureNotCompleted(insufficientBroadcastTimeSource),
                                    mGuideLimitDate));

        return mDisposable;
    }

    public void unload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    //region private helper methods

    private static <Value> Observable<Value> ensureNotCompleted(Observable<Value> source) {
        // materialize exposes completion as a notification; the map throws ClosedException for it,
        // so the result ends in that error. Values and errors pass through unchanged, and
        // dematerialize turns the notifications back into events.
        return source.materialize()
                .map(notification -> {
                    if (notification.isOnComplete()) throw new ClosedException();
                    return notification;
                })
                .dematerialize(notification -> notification);
    }

    //endregion

    //region getters

    private Observable<GuideRequired.Result> getRequirements() {
        return this.mRequirementSubject;
    }

    private Observable<Schedule> getSchedule() {
        return this.mSchedule;
    }

    private Observable<Set<ChannelID>> getTunedChannels() {
        return this.mTunedChannels;
    }

    /**
     * An alias for the tuned-channel subject.
     */
    private Observable<Set<ChannelID>> getTunersProperty() {
        return this.getTunedChannels();
    }

    private Observable<Date> getGuideLimitDate() {
        return this.mGuideLimitDate;
    }

    //endregion

    //region public helper methods

    public Completable waitUntilLoaded() {
        // Completes once the requirement, schedule and tuned-channel subjects have each emitted
        // one value; the guide limit date is not waited for. An error in any of them fails it.
        return Completable.mergeArray(
                this.getRequirements().take(1).ignoreElements(),
                this.getSchedule().take(1).ignoreElements(),
                this.getTunedChannels().take(1).ignoreElements()
        );
    }

    public Observable<Boolean> guideIsSatisfied() {
        // Emits only when the guide's availability changes.
        return this.getRequirements()
                .map(GuideRequired.Result::isAvailable)
                .distinctUntilChanged();
    }

    //endregion

    //region make view data observables

    public Observable<LiveTVViewModel.GuideRequiredViewData> guideRequiredViewData() {
        // Emits a single wrapper around the requirement stream itself, not around a value, so
        // later requirement changes reach the view data through that stream.
        return Observable.just(
                new LiveTVViewModel.GuideRequiredViewData(this.getRequirements())
        );
    }

    public Observable<LiveTVViewModel.ScheduleViewData> scheduleViewData() {
        Observable<Schedule> schedule = this.getSchedule();
        Observable<Set<ChannelID>> tunersProperty = this.getTunersProperty();
        // Emits only once the schedule, the guide limit date and the account's guide subscription
        // state have all emitted. The tuned channels go in as a stream and are not combined, so
        // tuner changes alone do not build new view data.
        return Observable.combineLatest(
                schedule,
                this.getGuideLimitDate(),
                mAPI.subscribeAccountInfo()
                        .map(accountInfo -> accountInfo.getGuideSubscription().getState()),
                (schedule1, guideLimitDate, subscriptionState) -> new LiveTVViewModel.ScheduleViewData(
                        schedule1,
                        tunersProperty,
                        guideLimitDate,
                        subscriptionState
                )
        );
    }

    //endregion

    //region static factory methods

    public static Observable<Sources> loadLiveTVSources( LiveTVViewModel.API api ) {
        // defer builds a new, unloaded Sources for each subscriber; the caller still has to call
        // load().
        return Observable.defer(() -> Observable.just(new Sources(api)));
    }

    //endregion

    //region static source create methods

    private static Observable<Date> makeGuideLimitDateSource( Tablo tablo ) {
        // Only seeded guide states pass the filter, so until the guide is seeded the combination
        // below emits nothing.
        final Observable<Boolean> subscribedProperty =
                tablo.getAPI()
                        .isSubscribed()
                        .distinctUntilChanged();
        final Observable<Optional<Date>> optionalSeededLimitProperty =
                tablo.getAPI()
                        .getGuideState()
                        .filter(GuideState::isSeeded)
                        .cast(GuideState.Seeded.class)
                        .map(GuideState.Seeded::getLimit);
        // The first tick fires at once and then one fires each minute. Each tick resubscribes both
        // streams and recomputes the baseline from the current time. Example: if snapping gives
        // 14:00, the baseline is 14:00 the next day; when subscribed with a seeded limit two weeks
        // away, that later limit is returned. distinctUntilChanged passes a date only when it
        // changes.
        return Observable.interval(0, 1, TimeUnit.MINUTES)
                .switchMap(t -> Observable.combineLatest(
                        subscribedProperty,
                        optionalSeededLimitProperty,
                        (subscribed, seededLimit) -> {
                            final Date snappedDate =
                                    DateUtil.snapToIntervalMultipleFromStartOfDay(
                                            new Date(),
                                            TimeUnit.MINUTES.toMillis(30),
                                            false
                                    );
                            final Date baselineGuideLimit = DateUtil.dateByAddingDays(snappedDate, 1);
                            if (!seededLimit.isPresent() || !subscribed) {
                                return baselineGuideLimit;
                            } else {
                                return DateUtil.max(seededLimit.get(), baselineGuideLimit );
                            }
                        }))
                .distinctUntilChanged();
    }

    private static Observable<Schedule> makeScheduleSource( Tablo tablo ) {
        // Only complete channel lists, with no paths still pending, pass the filter, and any error
        // becomes a NotFoundException.
        Observable<List<GuideChannel>> guideChannelsProperty =
            tablo.getAPI().subscribeGuideChannels()
                .filter(FulfilledList::hasNoPendingPaths)
                .map(FulfilledList::extractObjects)
                .onErrorResumeNext(e -> Observable.error(new NotFoundException(e)))
                .distinctUntilChanged();
        // Builds a new Schedule on a 3-row, 6-column grid for each distinct channel list, anchored
        // at the time it is built.
        return guideChannelsProperty.map(
                guideChannels -> {
                    GridOptions gridOptions = new GridOptions(
                            3, // rows
                            6  // columns
                    );
                    return new Schedule(
                            tablo,
                            guideChannels,
                            new Date(),
                            Optional.of(gridOptions),
                            true
                    );
                });
    }

    /**
     * Collects the channel of each tuner that is recording; a tuner in any other state adds
     * nothing. The ChannelID constructor throws if a recording's path is not a guide channel.
     */
    private static Observable<Set<ChannelID>> makeTunedChannelsSource( Tablo tablo ) {
        Observable<Set<ChannelID>> tunedChannelsProperty =
                tablo.getAPI().getTunerInfo()
                .map(TunerInfo::getTuners)
                .map(
                        tunerStates -> {
                            // The HashSet relies on ChannelID equality by raw ID, so two tuners
                            // recording the same channel give one entry.
                            Set<ChannelID> channelIDs = Sets.newHashSet();
                            for (TunerState tunerState : tunerStates) {
                                if (tunerState.isRecording()) {
                                    TunerState.Recording recordingState =
                                            (TunerState.Recording)(tunerState.cast());
                                    ObjectPath channelPath = recordingState.getChannelPath();
                                    channelIDs.add(new ChannelID(channelPath));
                                }
                            }
                            return channelIDs;
                        })
                .distinctUntilChanged();

        /*
         * If the tuner info errors, the stream completes and falls back to the empty set.
         */
        return tunedChannelsProperty
                .onErrorComplete()
                .concatWith(Observable.just(Sets.newHashSet()));
    }

    //endregion
}
