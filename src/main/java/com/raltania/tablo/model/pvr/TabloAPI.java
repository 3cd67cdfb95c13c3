/*
 * Gives the app one entry point to the current PVR server session. Most calls read the latest
 * session from a replaying subject, then hand the session or its APIMediator to a builder
 * function; when no session is open they fail with ClosedException instead. Generic helpers
 * forward to the mediator's read, observe, subscribe, load, update, delete and list operations.
 * The typed methods on top of them check an ObjectPath's kind, build a parameter map and pick a
 * timeout before delegating. Kind checks throw at call time, before any stream exists, while
 * session and request failures arrive later as stream errors.
 */
package com.raltania.tablo.model.pvr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.transformers.mapError;
import com.raltania.tablo.model.api.APIMediator;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.data.Entity;
import com.raltania.tablo.model.api.data.EntityList;
import com.raltania.tablo.model.api.data.Fulfillable;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.api.data.sectioned.APISectionKey;
import com.raltania.tablo.model.api.data.sectioned.APISectionedObjectList;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.api.sanitizers.SectionedListSanitizer;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.api.types.APIStatus;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.encryption.Rot13;
import com.raltania.tablo.model.exceptions.api.APIException;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.http.RxHttp;
import com.raltania.tablo.model.notifier.events.OfflineEvent;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.account.AccountServiceInfo;
import com.raltania.tablo.model.objects.account.locast.LocastInfo;
import com.raltania.tablo.model.objects.account.offers.SubscriptionOffer;
import com.raltania.tablo.model.objects.channelscan.ChannelScan;
import com.raltania.tablo.model.objects.channelscan.ChannelScanInfo;
import com.raltania.tablo.model.objects.channelscan.DiscoveredChannel;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.common.KeepRule;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideGenre;
import com.raltania.tablo.model.objects.guide.GuideGenreInfo;
import com.raltania.tablo.model.objects.guide.GuideManualProgram;
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring;
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig;
import com.raltania.tablo.model.objects.guide.GuideMovie;
import com.raltania.tablo.model.objects.guide.GuideMovieAiring;
import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.model.objects.guide.GuideSeries;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.GuideSport;
import com.raltania.tablo.model.objects.guide.GuideSportEvent;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.paths.lists.GuideChannelsListPath;
import com.raltania.tablo.model.objects.paths.lists.GuideGenresListPath;
import com.raltania.tablo.model.objects.paths.lists.ListPath;
import com.raltania.tablo.model.objects.paths.lists.ListPaths;
import com.raltania.tablo.model.objects.paths.lists.sectioned.ComingSoonAiringsSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.GuideMoviesSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.GuideSeriesSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.GuideShowsSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.GuideSportsSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.RecentRecordedAiringsSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.RecordedMoviesSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.RecordedSeriesSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.RecordedSportsSectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPaths;
import com.raltania.tablo.model.objects.paths.queryoptions.KindQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.player.PlaybackException;
import com.raltania.tablo.model.objects.player.PlaybackSession;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.model.objects.recorded.RecordedChannel;
import com.raltania.tablo.model.objects.recorded.RecordedEpisode;
import com.raltania.tablo.model.objects.recorded.RecordedManualProgram;
import com.raltania.tablo.model.objects.recorded.RecordedManualProgramAiring;
import com.raltania.tablo.model.objects.recorded.RecordedMovie;
import com.raltania.tablo.model.objects.recorded.RecordedMovieAiring;
import com.raltania.tablo.model.objects.recorded.RecordedSeason;
import com.raltania.tablo.model.objects.recorded.RecordedSeries;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.objects.recorded.RecordedSport;
import com.raltania.tablo.model.objects.recorded.RecordedSportEvent;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.objects.server.HardDriveInfo;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.model.objects.server.RecordingQuality;
import com.raltania.tablo.model.objects.server.ResolvedLocationInfo;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfoOld;
import com.raltania.tablo.model.objects.server.ServerUpdateProgress;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.objects.server.TunerInfo;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities;
import com.raltania.tablo.model.objects.tunerdevice.TunerDevice;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.objects.types.ObjectType;
import com.raltania.tablo.model.objects.types.ResourceType;
import com.raltania.tablo.model.shared.types.DateSection;
import com.raltania.tablo.model.shared.types.LetterSection;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Apart from the session subject, the class holds no per-request state, so one instance can serve
 * all callers. Returned streams do no work until subscribed, except that argument checks run at
 * call time. Each helper call builds a fresh stream.
 */
public final class TabloAPI {
    /**
     * Holds the most recent Optional session and replays it to each new subscriber. That replay is
     * what lets usingSession read the current value with take(1). An absent Optional means no
     * session is open. Before the first value arrives, subscribers simply wait.
     */
    private final BehaviorSubject<Optional<TabloSession>> mSessionSubject = BehaviorSubject.create();

    /**
     * Hands the incoming session stream and mSessionSubject to relayValues, which links session
     * updates to the subject. Nothing else in this class writes to the subject, so every session
     * the class ever sees comes through this link.
     */
    public TabloAPI(Observable<Optional<TabloSession>> sessionObservable) {
        ObservableExtensionsKt.relayValues(sessionObservable, mSessionSubject);
    }

    /**
     * Builds the caller's stream from exactly one session value. Because of take(1), a running
     * stream keeps the session it started with even if the subject later changes; to pick up a new
     * session the caller must subscribe again. An absent session becomes a ClosedException error,
     * not an empty stream, so callers can tell "closed" apart from "no data".
     */
    @NonNull
    public <T> Observable<T> usingSession(@NonNull Function<TabloSession, Observable<T>> subscribeFunc) {
        return mSessionSubject.take(1)
                              .switchMap(maybeSession -> {
                                  if (maybeSession.isPresent()) {
                                      // An exception thrown by subscribeFunc.apply here is caught
                                      // by switchMap and delivered to the subscriber as an error,
                                      // not thrown to the caller.
                                      return subscribeFunc.apply(maybeSession.get());
                                  } else {
                                      return Observable.error(new ClosedException());
                                  }
                              });
    }

    /**
     * Completable twin of usingSession with the same take(1) rule and the same ClosedException
     * when no session is present. It is used by the delete helpers and by the refresh and other
     * calls whose responses are discarded.
     */
    @NonNull
    public Completable usingSessionCompletable(@NonNull Function<TabloSession, Completable> subscribeFunc) {
        return mSessionSubject.take(1)
                              .switchMapCompletable(maybeSession -> {
                                  if (maybeSession.isPresent()) {
                                      return subscribeFunc.apply(maybeSession.get());
                                  } else {
                                      return Completable.error(new ClosedException());
                                  }
                              });
    }

    /**
     * Same as usingSession but passes the session's APIMediator. The try block covers both
     * getMediator and the caller's function, so a failure in either reaches the subscriber as
     * Observable.error. Nearly every generic helper below is a one-line call through here.
     */
    @NonNull
    public <T> Observable<T> usingSessionMediator(@NonNull Function<APIMediator, Observable<T>> subscribeFunc) {
        return usingSession(session -> {
            try {
                final APIMediator mediator = session.getMediator();
                return subscribeFunc.apply(mediator);
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }

    /**
     * Completable form of usingSessionMediator. A throw from getMediator or from the supplied
     * function becomes Completable.error in the same way.
     */
    @NonNull
    public Completable usingSessionMediatorCompletable(@NonNull Function<APIMediator, Completable> subscribeFunc) {
        return usingSessionCompletable(session -> {
            try {
                final APIMediator mediator = session.getMediator();
                return subscribeFunc.apply(mediator);
            } catch (Throwable throwable) {
                return Completable.error(throwable);
            }
        });
    }

    /**
     * This group asks the TabloSession object directly rather than going through the mediator's
     * resource calls. Each takes only the session current at subscription time, as usingSession
     * does.
     */
    @NonNull
    public Observable<ServerInfo> getServerInfo() {
        return usingSession(TabloSession::getServerInfo);
    }

    @NonNull
    public Observable<HardDriveInfo> getHardDriveInfo() {
        return usingSession(TabloSession::getHardDriveInfo);
    }

    @NonNull
    public Observable<TunerInfo> getTunerInfo() {
        return usingSession(TabloSession::getTunerInfo);
    }

    @NonNull
    public Observable<LocationInfo> getLocationInfo() {
        return usingSession(TabloSession::getLocationInfo);
    }

    @NonNull
    public Observable<AccountInfo> getAccountInfo() {
        return usingSession(TabloSession::getAccountInfo);
    }

    @NonNull
    public Observable<SettingsInfo> getSettingsInfo() {
        return usingSession(TabloSession::getSettingsInfo);
    }

    @NonNull
    public Observable<GuideState> getGuideState() {
        return usingSession(TabloSession::getGuideState);
    }

    /**
     * Both the old and the new update-info types are exposed, each through its own session getter,
     * so callers choose which model they read.
     */
    @NonNull
    public Observable<ServerUpdateInfoOld> getServerUpdateInfoOld() {
        return usingSession(TabloSession::getServerUpdateInfoOld);
    }

    @NonNull
    public Observable<ServerUpdateInfo> getServerUpdateInfo() {
        return usingSession(TabloSession::getServerUpdateInfo);
    }

    @NonNull
    public Observable<ServerCapabilities> getServerCapabilities() {
        return usingSession(TabloSession::getServerCapabilities);
    }

    /**
     * Goes through the mediator's resource subscription with the LOCAST_INFO path and no timeout
     * override (Optional.absent()).
     */
    @NonNull
    public Observable<LocastInfo> subscribeLocastInfo() {
        return usingSessionMediator(mediator -> mediator.subscribeResource(ResourcePath.LOCAST_INFO, LocastInfo.class, Optional.absent()));
    }

    /**
     * Unlike usingSession, this follows every session value. switchMap drops the previous
     * session's server-info stream when a new session arrives. While no session is open it emits
     * nothing, so subscribers see no false value between sessions, only the next session's answer.
     */
    @NonNull
    public Observable<Boolean> setupCompleted() {
        return mSessionSubject.switchMap(maybeSession -> {
            if (!maybeSession.isPresent()) {
                return Observable.empty();
            } else {
                // Each ServerInfo the session emits is reduced to its setup flag, so repeated
                // server-info updates can emit the same boolean more than once.
                return maybeSession.get().getServerInfo().map(ServerInfo::isSetupCompleted);
            }
        });
    }

    /**
     * Also tracks every session change, but with no session it emits false rather than nothing.
     * With a session, the result is true when the guide subscription state reports active or
     * trial, for each AccountInfo the session emits.
     */
    @NonNull
    public Observable<Boolean> isSubscribed() {
        return mSessionSubject.switchMap(maybeSession -> {
            if (maybeSession.isPresent()) {
                return maybeSession.get().getAccountInfo().map(accountInfo -> accountInfo.getGuideSubscription().getState().isActiveOrTrial());
            } else {
                return Observable.just(false);
            }
        });
    }

    /**
     * Offline events come straight from the mediator of the session current at subscription time.
     */
    @NonNull
    public Observable<OfflineEvent> subscribeOfflineEvents() {
        return usingSessionMediator(APIMediator::subscribeOfflineEvents);
    }

    /**
     * Single-object read with no timeout override. The overload below lets the caller pass one in
     * milliseconds, the unit used by the Timeouts constants.
     */
    @NonNull
    public <T extends ObjectType> Observable<T> readObject(@NonNull ObjectPath path, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.readObject(path, type, Optional.absent()));
    }

    @NonNull
    public <T extends ObjectType> Observable<T> readObject(@NonNull ObjectPath path, @NonNull Class<T> type, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.readObject(path, type, timeout));
    }

    /**
     * The request already carries the method, path and parameters. The mediator's reply is decoded
     * as type, so the caller gets the updated object back.
     */
    @NonNull
    public <T extends ObjectType> Observable<T> updateObject(@NonNull APIRequest request, @NonNull Class<T> type, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.updateObject(request, type, timeout));
    }

    /**
     * Forwards to the mediator's deletedObject and completes when it does. No value is emitted.
     */
    @NonNull
    public Completable deleteObject(@NonNull ObjectPath path, @NonNull Optional<Integer> timeout) {
        return usingSessionMediatorCompletable(mediator -> mediator.deletedObject(path, timeout));
    }

    /**
     * Forwards to the mediator's observeObject without a timeout argument, unlike the read and
     * subscribe variants.
     */
    @NonNull
    public <T extends ObjectType> Observable<T> observeObject(@NonNull ObjectPath path, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.observeObject(path, type));
    }

    /**
     * Shortcut that fixes the expected status to APIStatus.TRUTH. Nearly all typed subscribe
     * methods in this class end up here.
     */
    @NonNull
    public <T extends ObjectType> Observable<T> subscribeObject(@NonNull ObjectPath path, @NonNull Class<T> type, @NonNull Optional<Integer> timeout) {
        return subscribeObject(path, type, timeout, APIStatus.TRUTH);
    }

    /**
     * The full form lets a caller pick another APIStatus than TRUTH. Path, type and timeout are
     * passed to the mediator unchanged.
     */
    @NonNull
    public <T extends ObjectType> Observable<T> subscribeObject(@NonNull ObjectPath path, @NonNull Class<T> type,
                                                                @NonNull Optional<Integer> timeout, @NonNull APIStatus expectedStatus) {
        return usingSessionMediator(mediator -> mediator.subscribeObject(path, type, timeout, expectedStatus));
    }

    /**
     * Resource counterpart of readObject: resources are addressed by a fixed ResourcePath rather
     * than an ObjectPath, and this overload sets no timeout.
     */
    @NonNull
    public <T extends ResourceType> Observable<T> requestResource(@NonNull ResourcePath path, @NonNull Class<T> type) {
        return requestResource(path, type, Optional.absent());
    }

    @NonNull
    public <T extends ResourceType> Observable<T> requestResource(@NonNull ResourcePath path,
                                                                  @NonNull Class<T> type, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.requestResource(path, type, timeout));
    }

    /**
     * The single-timeout-less overload delegates with Optional.absent(). Most action methods
     * below, such as the settings PATCHes, use it through the three-argument form.
     */
    @NonNull
    public <T extends ResourceType> Observable<T> updateResource(@NonNull APIRequest request, @NonNull Class<T> type) {
        return updateResource(request, type, Optional.absent());
    }

    @NonNull
    public <T extends ResourceType> Observable<T> updateResource(@NonNull APIRequest request, @NonNull Class<T> type, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.updateResource(request, type, timeout));
    }

    /**
     * observeResource has no timeout parameter at all, matching observeObject.
     */
    @NonNull
    public <T extends ResourceType> Observable<T> observeResource(@NonNull ResourcePath path, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.observeResource(path, type));
    }

    /**
     * Defaults the timeout to absent and delegates to the overload below.
     */
    @NonNull
    public <T extends ResourceType> Observable<T> subscribeResource(@NonNull ResourcePath path, @NonNull Class<T> type) {
        return subscribeResource(path, type, Optional.absent());
    }

    @NonNull
    public <T extends ResourceType> Observable<T> subscribeResource(@NonNull ResourcePath path, @NonNull Class<T> type,
                                                                    @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.subscribeResource(path, type, timeout));
    }

    /**
     * Defaults the timeout to absent. deletePlaybackSession is one caller.
     */
    @NonNull
    public Completable deleteResource(@NonNull ResourcePath path) {
        return deleteResource(path, Optional.absent());
    }

    @NonNull
    public Completable deleteResource(@NonNull ResourcePath path, @NonNull Optional<Integer> timeout) {
        return usingSessionMediatorCompletable(mediator -> mediator.deleteResource(path, timeout));
    }

    /**
     * Returns the raw response text without parsing. Callers in this class either drop it with
     * ignoreElements or parse it themselves with APIParser.fromJson.
     */
    @NonNull
    private Observable<String> requestData(@NonNull APIRequest request, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.requestData(request, timeout));
    }

    /**
     * This overload calls the mediator's one-argument requestData rather than passing
     * Optional.absent(). The refresh methods use it.
     */
    @NonNull
    private Observable<String> requestData(@NonNull APIRequest request) {
        return usingSessionMediator(mediator -> mediator.requestData(request));
    }

    /**
     * List read with no timeout override. Most typed list methods use the timeout overload with
     * COLLECTION_REQUEST_MS instead.
     */
    @NonNull
    public <T extends ObjectType> Observable<FulfilledList<T>> readList(@NonNull ListPath path, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.readList(path, type, Optional.absent()));
    }

    @NonNull
    public <T extends ObjectType> Observable<FulfilledList<T>> readList(@NonNull ListPath path, @NonNull Class<T> type,
                                                                        @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.readList(path, type, timeout));
    }

    /**
     * Subscribing list form. The mediator decides how updates are delivered; this method only
     * picks the session.
     */
    @NonNull
    public <T extends ObjectType> Observable<FulfilledList<T>> subscribeList(@NonNull ListPath path, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.subscribeList(path, type, Optional.absent()));
    }

    @NonNull
    public <T extends ObjectType> Observable<FulfilledList<T>> subscribeList(@NonNull ListPath path,
                                                                             @NonNull Class<T> type, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.subscribeList(path, type, timeout));
    }

    /**
     * Returns an EntityList rather than a FulfilledList. The genre methods below are its callers
     * here: they wrap the entities in GuideGenreInfo.
     */
    @NonNull
    public <T extends Entity> Observable<EntityList<T>> subscribeEntityList(@NonNull ListPath path,
                                                                            @NonNull Class<T> type, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.subscribeEntityList(path, type, timeout));
    }

    /**
     * The server's section keys arrive as raw APIKey values of the given KeyType.
     * sectionKeyFunction turns each into the SectionKey of the result, for example
     * LetterSection.fromKey for STRING keys. This sync form maps keys with a plain function; the
     * async form below takes a function returning an Observable per key.
     */
    @NonNull
    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> readSectionedListUsingSyncTransform(
            @NonNull SectionedListPath path, @NonNull APISectionedObjectList.KeyType<APIKey> apiKeyType, @NonNull Class<T> itemType,
            @NonNull Optional<Integer> timeout, @NonNull Function<APIKey, SectionKey> sectionKeyFunction) {
        return usingSessionMediator(mediator -> mediator.readSectionedListUsingSyncTransform(path, apiKeyType, itemType, timeout, sectionKeyFunction));
    }

    /**
     * Async key mapping: each APIKey is turned into an Observable of its SectionKey. Otherwise it
     * is the same as the sync read.
     */
    @NonNull
    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> readSectionedListUsingAsyncTransform(
            @NonNull SectionedListPath path, @NonNull APISectionedObjectList.KeyType<APIKey> apiKeyType, @NonNull Class<T> itemType,
            @NonNull Optional<Integer> timeout, @NonNull Function<APIKey, Observable<SectionKey>> sectionKeyFunction) {
        return usingSessionMediator(mediator -> mediator.readSectionedListUsingAsyncTransform(path, apiKeyType, itemType, timeout, sectionKeyFunction));
    }

    /**
     * Here the section keys are objects themselves, decoded as sectionKeyType. For example,
     * readRecordedEpisodesForSeries uses RecordedSeason sections holding RecordedEpisode items.
     */
    @NonNull
    public <SectionKey extends ObjectType, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> readSectionedList(
            @NonNull SectionedListPath path, @NonNull Class<SectionKey> sectionKeyType, @NonNull Class<T> itemType,
            @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.readSectionedList(path, sectionKeyType, itemType, timeout));
    }

    /**
     * The load family takes an APIStatus where the read family takes a timeout. It is otherwise
     * the same, with sync key mapping.
     */
    @NonNull
    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> loadSectionedListUsingSyncTransform(
            @NonNull SectionedListPath path, @NonNull APIStatus status, @NonNull APISectionedObjectList.KeyType<APIKey> apiKeyType,
            @NonNull Class<T> itemType, @NonNull Function<APIKey, SectionKey> sectionKeyFunction) {
        return usingSessionMediator(mediator -> mediator.loadSectionedListUsingSyncTransform(path, status, apiKeyType, itemType, sectionKeyFunction));
    }

    /**
     * Load with async key mapping. Status and key function are passed through unchanged.
     */
    @NonNull
    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> loadSectionedListUsingAsyncTransform(
            @NonNull SectionedListPath path, @NonNull APIStatus status, @NonNull APISectionedObjectList.KeyType<APIKey> apiKeyType,
            @NonNull Class<T> itemType, @NonNull Function<APIKey, Observable<SectionKey>> sectionKeyFunction) {
        return usingSessionMediator(mediator -> mediator.loadSectionedListUsingAsyncTransform(path, status, apiKeyType, itemType, sectionKeyFunction));
    }

    /**
     * Load with object section keys. loadGuideAiringsForDateRange is its caller here.
     */
    @NonNull
    public <SectionKey extends ObjectType, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> loadSectionedList(
            @NonNull SectionedListPath path, @NonNull APIStatus status, @NonNull Class<SectionKey> sectionKeyType, @NonNull Class<T> itemType) {
        return usingSessionMediator(mediator -> mediator.loadSectionedList(path, status, sectionKeyType, itemType));
    }

    /**
     * Subscribing sectioned list with sync key mapping. Every letter- and date-sectioned list
     * method in this class goes through here.
     */
    @NonNull
    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> subscribeSectionedListUsingSyncTransform(
            @NonNull SectionedListPath path, @NonNull APISectionedObjectList.KeyType<APIKey> apiKeyType, @NonNull Class<T> itemType, @NonNull Optional<Integer> timeout,
            @NonNull Function<APIKey, SectionKey> sectionKeyFunction) {
        return usingSessionMediator(mediator -> mediator.subscribeSectionedListUsingSyncTransform(path, apiKeyType, itemType, timeout, sectionKeyFunction));
    }

    /**
     * Subscribing sectioned list with async key mapping. No typed method in this class calls it.
     */
    @NonNull
    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> subscribeSectionedListUsingAsyncTransform(
            @NonNull SectionedListPath path, @NonNull APISectionedObjectList.KeyType<APIKey> apiKeyType, @NonNull Class<T> itemType, @NonNull Optional<Integer> timeout,
            @NonNull Function<APIKey, Observable<SectionKey>> sectionKeyFunction) {
        return usingSessionMediator(mediator -> mediator.subscribeSectionedListUsingAsyncTransform(path, apiKeyType, itemType, timeout, sectionKeyFunction));
    }

    /**
     * Subscribing sectioned list with object section keys, used for episodes by season and for
     * airings by channel.
     */
    @NonNull
    public <SectionKey extends ObjectType, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> subscribeSectionedList(
            @NonNull SectionedListPath path, @NonNull Class<SectionKey> sectionKeyType, @NonNull Class<T> itemType, @NonNull Optional<Integer> timeout) {
        return usingSessionMediator(mediator -> mediator.subscribeSectionedList(path, sectionKeyType, itemType, timeout));
    }

    /**
     * The result maps each requested path to its decoded object. inOrder is passed to the mediator
     * unchanged.
     */
    @NonNull
    public <T extends ObjectType> Observable<Map<ObjectPath, T>> observeBatchObjects(
            @NonNull List<ObjectPath> paths, @NonNull Class<T> expectedType, boolean inOrder) {
        return usingSessionMediator(mediator -> mediator.observeBatchObjects(paths, expectedType, inOrder));
    }

    /**
     * Fills the items of an existing Fulfillable, defaulting the status to TRUTH. The list
     * overload below starts from bare paths instead.
     */
    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(@NonNull C fulfillable, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.readFulfilledCollection(fulfillable, type, APIStatus.TRUTH));
    }

    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(@NonNull List<ObjectPath> paths, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.readFulfilledCollection(paths, type, APIStatus.TRUTH));
    }

    /**
     * Explicit-status forms of readFulfilledCollection. The TRUTH defaults above call the same
     * mediator method.
     */
    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(@NonNull C fulfillable, @NonNull Class<T> type, @NonNull APIStatus status) {
        return usingSessionMediator(mediator -> mediator.readFulfilledCollection(fulfillable, type, status));
    }

    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(@NonNull List<ObjectPath> paths, @NonNull Class<T> type, @NonNull APIStatus status) {
        return usingSessionMediator(mediator -> mediator.readFulfilledCollection(paths, type, status));
    }

    /**
     * Load counterparts of readFulfilledCollection. They require a status and have no default.
     */
    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(@NonNull C fulfillable, @NonNull Class<T> type, @NonNull APIStatus status) {
        return usingSessionMediator(mediator -> mediator.loadFulfilledCollection(fulfillable, type, status));
    }

    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(@NonNull List<ObjectPath> paths, @NonNull Class<T> type, @NonNull APIStatus status) {
        return usingSessionMediator(mediator -> mediator.loadFulfilledCollection(paths, type, status));
    }

    /**
     * Subscribing forms. They take no status or timeout at all.
     */
    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> subscribeFulfilledCollection(@NonNull C fulfillable, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.subscribeFulfilledCollection(fulfillable, type));
    }

    @NonNull
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> subscribeFulfilledCollection(@NonNull List<ObjectPath> paths, @NonNull Class<T> type) {
        return usingSessionMediator(mediator -> mediator.subscribeFulfilledCollection(paths, type));
    }

    /**
     * The request*, observe* and subscribe* families below differ only in which generic resource
     * helper they call. Each pairs a fixed ResourcePath with the class its reply is decoded as.
     */
    @NonNull
    public Observable<ServerInfo> requestServerInfo() {
        return requestResource(ResourcePath.SERVER_INFO, ServerInfo.class);
    }

    @NonNull
    public Observable<HardDriveInfo> requestHardDriveInfo() {
        return requestResource(ResourcePath.HARD_DRIVE_INFO, HardDriveInfo.class);
    }

    @NonNull
    public Observable<TunerInfo> requestTunerInfo() {
        return requestResource(ResourcePath.TUNER_INFO, TunerInfo.class);
    }

    @NonNull
    public Observable<SettingsInfo> requestSettingsInfo() {
        return requestResource(ResourcePath.SETTINGS_INFO, SettingsInfo.class);
    }

    @NonNull
    public Observable<ServerUpdateInfoOld> requestServerUpdateInfoOld() {
        return requestResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfoOld.class);
    }

    @NonNull
    public Observable<LocationInfo> requestServerLocationInfo() {
        return requestResource(ResourcePath.LOCATION_INFO, LocationInfo.class);
    }

    /**
     * The observe* forms pass no timeout because observeResource takes none.
     */
    @NonNull
    public Observable<ServerInfo> observeServerInfo() {
        return observeResource(ResourcePath.SERVER_INFO, ServerInfo.class);
    }

    @NonNull
    public Observable<HardDriveInfo> observeHardDriveInfo() {
        return observeResource(ResourcePath.HARD_DRIVE_INFO, HardDriveInfo.class);
    }

    @NonNull
    public Observable<TunerInfo> observeTunerInfo() {
        return observeResource(ResourcePath.TUNER_INFO, TunerInfo.class);
    }

    @NonNull
    public Observable<SettingsInfo> observeSettingsInfo() {
        return observeResource(ResourcePath.SETTINGS_INFO, SettingsInfo.class);
    }

    @NonNull
    public Observable<ServerUpdateInfoOld> observeServerUpdateInfoOld() {
        return observeResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfoOld.class);
    }

    @NonNull
    public Observable<LocationInfo> observeServerLocationInfo() {
        return observeResource(ResourcePath.LOCATION_INFO, LocationInfo.class);
    }

    /**
     * The subscribe* forms use the two-argument subscribeResource, so the timeout is left absent.
     */
    @NonNull
    public Observable<ServerInfo> subscribeServerInfo() {
        return subscribeResource(ResourcePath.SERVER_INFO, ServerInfo.class);
    }

    @NonNull
    public Observable<HardDriveInfo> subscribeHardDriveInfo() {
        return subscribeResource(ResourcePath.HARD_DRIVE_INFO, HardDriveInfo.class);
    }

    @NonNull
    public Observable<TunerInfo> subscribeTunerInfo() {
        return subscribeResource(ResourcePath.TUNER_INFO, TunerInfo.class);
    }

    @NonNull
    public Observable<GuideState> subscribeGuideState() {
        return subscribeResource(ResourcePath.GUIDE_STATE, GuideState.class);
    }

    @NonNull
    public Observable<SettingsInfo> subscribeSettingsInfo() {
        return subscribeResource(ResourcePath.SETTINGS_INFO, SettingsInfo.class);
    }

    @NonNull
    public Observable<ServerUpdateInfoOld> subscribeServerUpdateInfoOld() {
        return subscribeResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfoOld.class);
    }

    /**
     * Shares SERVER_UPDATE_INFO with subscribeServerUpdateInfoOld but decodes the reply as
     * ServerUpdateInfo instead.
     */
    @NonNull
    public Observable<ServerUpdateInfo> subscribeServerUpdateInfo() {
        return subscribeResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfo.class);
    }

    @NonNull
    public Observable<LocationInfo> subscribeServerLocationInfo() {
        return subscribeResource(ResourcePath.LOCATION_INFO, LocationInfo.class);
    }

    @NonNull
    public Observable<ServerUpdateProgress> subscribeServerUpdateProgress() {
        return subscribeResource(ResourcePath.SERVER_UPDATE_PROGRESS, ServerUpdateProgress.class);
    }

    /**
     * Sends a POST with no parameters and waits only for completion; the response body is
     * discarded.
     */
    @NonNull
    public Completable refreshAccountInfo() {
        return requestData(APIRequest.POST(ACCOUNT_REFRESH_PATH)).ignoreElements();
    }

    @NonNull
    public Completable refreshGuideData() {
        return requestData(APIRequest.POST(GUIDE_STATE_REFRESH_PATH)).ignoreElements();
    }

    /**
     * Parses the raw POST response as ServerUpdateInfo. No timeout is set, so whatever the
     * mediator does with an absent timeout applies.
     */
    @NonNull
    public Observable<ServerUpdateInfo> checkForAvailableFirmwareUpdate() {
        return requestData(APIRequest.POST(CHECK_FIRMWARE_UPDATE_PATH), Optional.absent())
                .map(data -> APIParser.fromJson(data, ServerUpdateInfo.class));
    }

    /**
     * Same shape as checkForAvailableFirmwareUpdate: a POST whose reply text is parsed as
     * ServerUpdateInfo.
     */
    @NonNull
    public Observable<ServerUpdateInfo> startFirmwareUpdate() {
        return requestData(APIRequest.POST(START_FIRMWARE_UPDATE_PATH), Optional.absent())
                .map(data -> APIParser.fromJson(data, ServerUpdateInfo.class));
    }

    /**
     * PATCHes the server-info resource path with only the name key. The updated ServerInfo is
     * decoded from the reply, so the caller sees the server's stored name.
     */
    @NonNull
    public Observable<ServerInfo> updateServerName(@NonNull String name) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("name", name);
        final APIRequest request = APIRequest.PATCH(ResourcePath.SERVER_INFO.getPath(), params);
        return updateResource(request, ServerInfo.class, Optional.absent());
    }

    /**
     * index selects the drive to format. The reply is dropped, so callers learn only success or
     * failure, not the drive state.
     */
    @NonNull
    public Completable formatHardDrive(int index) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("index", index);
        final APIRequest request = APIRequest.POST(FORMAT_HARD_DRIVE_PATH, params);
        return requestData(request, Optional.absent()).ignoreElements();
    }

    /**
     * Wraps the postal code two levels deep. The outer map names the kind "postal" and holds the
     * inner map under the same key, so code 12345 gives {kind=postal, postal={postal_code=12345}}.
     * The reply text is parsed as ResolvedLocationInfo.
     */
    @NonNull
    public Observable<ResolvedLocationInfo> resolveLocation(@NonNull String postalCode) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("postal_code", postalCode);
        final Map<String, Object> postalParams = Maps.newHashMap();
        postalParams.put("kind", "postal");
        postalParams.put("postal", params);
        return requestData(APIRequest.POST(RESOLVE_LOCATION_PATH, postalParams), Optional.absent())
                .map(data -> APIParser.fromJson(data, ResolvedLocationInfo.class));
    }

    /**
     * Each settings update from here on PATCHes SETTINGS_INFO with a single key, then decodes the
     * reply as SettingsInfo and drops it with ignoreElements. The LED state is sent as its API
     * string.
     */
    @NonNull
    public Completable updateLEDState(@NonNull SettingsInfo.LEDState ledState) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("led", ledState.getApiString());
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * Same request as updateLEDState with the On state fixed. The Off and Dim variants below
     * differ only in the state instance.
     */
    @NonNull
    public Completable updateLEDStateToOn() {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("led", SettingsInfo.LEDState.On.INSTANCE.getApiString());
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    @NonNull
    public Completable updateLEDStateToOff() {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("led", SettingsInfo.LEDState.Off.INSTANCE.getApiString());
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    @NonNull
    public Completable updateLEDStateToDim() {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("led", SettingsInfo.LEDState.Dim.INSTANCE.getApiString());
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * The value sent is the quality object's path string. The kind check throws
     * IllegalArgumentException before any request is built or a session is read.
     */
    @NonNull
    public Completable updatePreferredRecordingQuality(@NonNull ObjectPath preferredRecordingQualityPath) {
        if (!preferredRecordingQualityPath.getKind().isRecordingQuality()) {
            throw new IllegalArgumentException("Path must be a recording quality: " + preferredRecordingQualityPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("recording_quality", preferredRecordingQualityPath.getPath());
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * Same check and value as the preferred-quality update, but stored under livetv_quality.
     */
    @NonNull
    public Completable updateLiveQuality(@NonNull ObjectPath liveQualityPath) {
        if (!liveQualityPath.getKind().isRecordingQuality()) {
            throw new IllegalArgumentException("Path must be a RecordingQuality: " + liveQualityPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("livetv_quality", liveQualityPath.getPath());
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * Boolean settings such as this one are sent as boolean values under their own key.
     */
    @NonNull
    public Completable updateExtendLiveRecordings(@NonNull Boolean extendLiveRecordings) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("extend_live_recordings", extendLiveRecordings);
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    @NonNull
    public Completable updateAutoDeleteRecordings(@NonNull Boolean autoDeleteRecordings) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("auto_delete_recordings", autoDeleteRecordings);
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * Key exclude_duplicates, boolean value; the reply is dropped like the other settings updates.
     */
    @NonNull
    public Completable updatedExcludeDuplicates(@NonNull Boolean excludeDuplicates) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("exclude_duplicates", excludeDuplicates);
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    @NonNull
    public Completable updateFastLiveTVStartup(@NonNull Boolean fastLiveTVStartup) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("fast_live_startup", fastLiveTVStartup);
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * The audio format is sent as its API string, like the LED state.
     */
    @NonNull
    public Completable updateAudioFormat(@NonNull SettingsInfo.AudioFormat audioFormat) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("audio", audioFormat.getApiString());
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * This setting is sent as the strings on/off, unlike the boolean settings above, which send
     * true/false values.
     */
    @NonNull
    public Completable updateCommercialSkipEnabled(boolean commercialSkipEnabled) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("commercial_skip", commercialSkipEnabled ? "on" : "off");
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    @NonNull
    public Completable updateDataCollectionEnabled(boolean dataCollectionEnabled) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("data_collection", dataCollectionEnabled);
        return updateResource(APIRequest.PATCH(ResourcePath.SETTINGS_INFO.getPath(), params), SettingsInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * POSTs the offer's JSON form under option. The reply is decoded as AccountServiceInfo only to
     * confirm it parses, then discarded.
     */
    @NonNull
    public Completable optInToAccountOption(@NonNull SubscriptionOffer subscriptionOffer) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("option", subscriptionOffer.getJson());
        return updateResource(APIRequest.POST("/account/subscription/opt_in", params), AccountServiceInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * The action's kind and id go in as two flat keys. The reply is decoded as AccountInfo and
     * then dropped.
     */
    @NonNull
    public Completable performSubscriptionAction(@NonNull AccountInfo.Subscription.Action action) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("kind", action.getKind());
        params.put("action", action.getId());
        return updateResource(APIRequest.POST("/account/subscription/perform_action", params), AccountInfo.class, Optional.absent()).ignoreElements();
    }

    /**
     * Rejects non-quality paths up front, then reads with no timeout override.
     */
    @NonNull
    public Observable<RecordingQuality> readRecordingQuality(@NonNull ObjectPath qualityPath) {
        if (!qualityPath.getKind().isRecordingQuality()) {
            throw new IllegalArgumentException("Path must be a recording quality: " + qualityPath);
        }
        return readObject(qualityPath, RecordingQuality.class, Optional.absent());
    }

    @NonNull
    public Observable<RecordingQuality> subscribeRecordingQuality(@NonNull ObjectPath qualityPath) {
        if (!qualityPath.getKind().isRecordingQuality()) {
            throw new IllegalArgumentException("Path must be a recording quality: " + qualityPath);
        }
        return subscribeObject(qualityPath, RecordingQuality.class, Optional.absent());
    }

    /**
     * Collection reads pass COLLECTION_REQUEST_MS, one minute, instead of leaving the timeout
     * unset. The Old and current variants differ only in the ListPaths factory used.
     */
    @NonNull
    public Observable<FulfilledList<RecordingQuality>> readRecordingQualitiesListOld() {
        return readList(ListPaths.newRecordingQualitiesPathOld(), RecordingQuality.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordingQuality>> subscribeRecordingQualitiesListOld() {
        return subscribeList(ListPaths.newRecordingQualitiesPathOld(), RecordingQuality.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordingQuality>> readRecordingQualitiesList() {
        return readList(ListPaths.newRecordingQualitiesPath(), RecordingQuality.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordingQuality>> subscribeRecordingQualitiesList() {
        return subscribeList(ListPaths.newRecordingQualitiesPath(), RecordingQuality.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Live TV qualities are decoded as RecordingQuality, the same class as recording qualities.
     */
    @NonNull
    public Observable<FulfilledList<RecordingQuality>> readLiveTVQualitiesList() {
        return readList(ListPaths.newLiveTVQualitiesPath(), RecordingQuality.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordingQuality>> subscribeLiveTVQualitiesList() {
        return subscribeList(ListPaths.newLiveTVQualitiesPath(), RecordingQuality.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Recorded shows come back grouped by string keys, which LetterSection.fromKey turns into
     * letter sections. Each emitted list then goes through removeNullAndEmptySections.
     * unwatchedOnly and the extra paths are folded into the list path by SectionedListPaths.
     */
    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> readRecordedShowsSectionedList(boolean unwatchedOnly, @NonNull ObjectPath... paths) {
        return readSectionedListUsingSyncTransform(SectionedListPaths.newRecordedShowsPath(unwatchedOnly, paths), APISectionedObjectList.KeyType.STRING, RecordedShow.class,
                                                   Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    /**
     * Same as above without the unwatched flag; the paths alone shape the list.
     */
    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> readRecordedShowsSectionedList(@NonNull ObjectPath... paths) {
        return readSectionedListUsingSyncTransform(SectionedListPaths.newRecordedShowsPath(paths), APISectionedObjectList.KeyType.STRING, RecordedShow.class,
                                                   Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    /**
     * Subscribing version: the key mapping and sanitizer are applied to every emission, not just
     * the first.
     */
    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedShowsSectionedList(boolean unwatchedOnly, @NonNull ObjectPath... paths) {
        return subscribeSectionedListUsingSyncTransform(SectionedListPaths.newRecordedShowsPath(unwatchedOnly, paths), APISectionedObjectList.KeyType.STRING, RecordedShow.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedShowsSectionedList(@NonNull ObjectPath... paths) {
        return subscribeSectionedListUsingSyncTransform(SectionedListPaths.newRecordedShowsPath(paths), APISectionedObjectList.KeyType.STRING, RecordedShow.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    /**
     * Two-step lookup: read the airing, then for each airing emitted read the show at its
     * getShowPath(). A failure in either read ends the stream with that error.
     */
    @NonNull
    public Observable<RecordedShow> readRecordedShowForAiringPath(@NonNull ObjectPath airingPath) {
        if (!airingPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("Path must be a recorded airing: " + airingPath);
        }
        return readRecordedAiring(airingPath).flatMap(recordedAiring -> readObject(recordedAiring.getShowPath(), RecordedShow.class, Optional.absent()));
    }

    /**
     * The action path is the show path with /delete appended, so a path P becomes P/delete. The
     * filter's string is sent as the filter value. It uses the ten-minute RECEDING_GLACIER_MS
     * timeout and drops the reply.
     */
    @NonNull
    public Completable bulkDeleteRecordedShowAirings(@NonNull ObjectPath showPath, @NonNull BulkDeleteFilter filter) {
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Path must be a recorded show: " + showPath);
        }
        final String path = String.format("%s/delete", showPath.getPath());
        final Map<String, Object> params = Maps.newHashMap();
        params.put("filter", filter.getFilterString());
        return requestData(APIRequest.POST(path, params), Optional.of(Timeouts.RECEDING_GLACIER_MS)).ignoreElements();
    }

    /**
     * Read, observe and subscribe for a recorded show share the same isRecordedShow check, which
     * accepts any recorded show kind, not one exact kind.
     */
    @NonNull
    public Observable<RecordedShow> readRecordedShow(@NonNull ObjectPath recordedShowPath) {
        if (!recordedShowPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Path must be a recorded show: " + recordedShowPath);
        }
        return readObject(recordedShowPath, RecordedShow.class);
    }

    @NonNull
    public Observable<RecordedShow> observeRecordedShow(@NonNull ObjectPath recordedShowPath) {
        if (!recordedShowPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Path must be a recorded show: " + recordedShowPath);
        }
        return observeObject(recordedShowPath, RecordedShow.class);
    }

    @NonNull
    public Observable<RecordedShow> subscribeRecordedShow(@NonNull ObjectPath recordedShowPath) {
        if (!recordedShowPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("Path must be a recorded show: " + recordedShowPath);
        }
        return subscribeObject(recordedShowPath, RecordedShow.class, Optional.absent());
    }

    /**
     * Body shape is {schedule={rule=...}}, with the rule in its JSON form. The updated
     * RecordedShow is decoded from the reply.
     */
    @NonNull
    public Observable<RecordedShow> updateRecordedShowScheduleRule(@NonNull ObjectPath showPath, @NonNull ShowScheduleInfo.ScheduleRule scheduleRule) {
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("The provided path is not a recorded show path: " + showPath);
        }
        final Map<String, Object> ruleMap = Maps.newHashMap();
        ruleMap.put("rule", scheduleRule.toJson());
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", ruleMap);
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), RecordedShow.class, Optional.absent());
    }

    /**
     * count is added only for KeepRule.COUNT, and an absent count falls back to 0 through or(0).
     * For any other rule the body carries only the rule. For example, COUNT with 5 gives
     * {keep={rule=..., count=5}}.
     */
    @NonNull
    public Observable<RecordedShow> updateRecordedShowKeepConfig(@NonNull ObjectPath showPath, @NonNull KeepConfig keepConfig) {
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("The provided path is not a recorded show path: " + showPath);
        }
        final KeepRule rule = keepConfig.getRule();
        final Map<String, Object> keepMap = Maps.newHashMap();
        keepMap.put("rule", rule.getJson());
        if (keepConfig.getRule() == KeepRule.COUNT) {
            keepMap.put("count", keepConfig.getCount().or(0));
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("keep", keepMap);
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), RecordedShow.class, Optional.absent());
    }

    /**
     * Builds the same keep-only body as updateRecordedShowKeepConfig. No schedule part is included
     * for recorded shows.
     */
    @NonNull
    public Observable<RecordedShow> updateRecordedShowScheduleInfo(@NonNull ObjectPath showPath, @NonNull KeepConfig config) {
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("The provided showPath is not a RecordedShow: " + showPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        final Map<String, Object> keepMap = Maps.newHashMap();
        keepMap.put("rule", config.getRule().getJson());
        if (config.getRule() == KeepRule.COUNT) {
            keepMap.put("count", config.getCount().or(0));
        }
        params.put("keep", keepMap);
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), RecordedShow.class, Optional.absent());
    }

    /**
     * Series lists use the same string-key, letter-section and sanitizer pipeline as the show
     * lists, but with RecordedSeries items.
     */
    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedSeries>> readRecordedSeriesSectionedList(boolean unwatchedOnly) {
        return readSectionedListUsingSyncTransform(SectionedListPaths.newRecordedSeriesPath(unwatchedOnly), APISectionedObjectList.KeyType.STRING, RecordedSeries.class,
                                                   Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedSeries>> readRecordedSeriesSectionedList(@NonNull ObjectPath... paths) {
        return readSectionedListUsingSyncTransform(SectionedListPaths.newRecordedSeriesPath(paths), APISectionedObjectList.KeyType.STRING, RecordedSeries.class,
                                                   Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedSeries>> readRecordedSeriesSectionedList(boolean unwatchedOnly,
                                                                                                             @NonNull ObjectPath... paths) {
        return readSectionedListUsingSyncTransform(SectionedListPaths.newRecordedSeriesPath(unwatchedOnly, paths), APISectionedObjectList.KeyType.STRING, RecordedSeries.class,
                                                   Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedSeries>> subscribeRecordedSeriesSectionedList(boolean unwatchedOnly) {
        return subscribeSectionedListUsingSyncTransform(SectionedListPaths.newRecordedSeriesPath(unwatchedOnly), APISectionedObjectList.KeyType.STRING, RecordedSeries.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedSeries>> subscribeRecordedSeriesSectionedList(@NonNull ObjectPath... paths) {
        return subscribeSectionedListUsingSyncTransform(SectionedListPaths.newRecordedSeriesPath(paths), APISectionedObjectList.KeyType.STRING, RecordedSeries.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedSeries>> subscribeRecordedSeriesSectionedList(boolean unwatchedOnly,
                                                                                                                  @NonNull ObjectPath... paths) {
        return subscribeSectionedListUsingSyncTransform(SectionedListPaths.newRecordedSeriesPath(unwatchedOnly, paths), APISectionedObjectList.KeyType.STRING, RecordedSeries.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    /**
     * Exact comparison with RECORDED_SERIES, not a family test like isRecordedShow, so other
     * recorded show kinds are rejected.
     */
    @NonNull
    public Observable<RecordedSeries> subscribeRecordedSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.RECORDED_SERIES) {
            throw new IllegalArgumentException("The provided path is not a recorded series: " + seriesPath);
        }
        return subscribeObject(seriesPath, RecordedSeries.class, Optional.absent());
    }

    /**
     * Seasons of one series as a flat list, with the one-minute collection timeout.
     */
    @NonNull
    public Observable<FulfilledList<RecordedSeason>> readRecordedSeasonsForSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.RECORDED_SERIES) {
            throw new IllegalArgumentException("The provided path is not a recorded series: " + seriesPath);
        }
        return readList(ListPaths.newRecordedSeasonsBySeriesPath(seriesPath), RecordedSeason.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordedSeason>> subscribeRecordedSeasonsForSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.RECORDED_SERIES) {
            throw new IllegalArgumentException("The provided path is not a recorded series: " + seriesPath);
        }
        return subscribeList(ListPaths.newRecordedSeasonsBySeriesPath(seriesPath), RecordedSeason.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Episodes grouped by season: RecordedSeason objects are the section keys and RecordedEpisode
     * objects the items.
     */
    @NonNull
    public Observable<FulfilledSectionedList<RecordedSeason, RecordedEpisode>> readRecordedEpisodesForSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.RECORDED_SERIES) {
            throw new IllegalArgumentException("Path must be a recorded series: " + seriesPath);
        }
        return readSectionedList(SectionedListPaths.newRecordedEpisodesBySeriesPath(seriesPath), RecordedSeason.class, RecordedEpisode.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledSectionedList<RecordedSeason, RecordedEpisode>> subscribeRecordedEpisodesForSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.RECORDED_SERIES) {
            throw new IllegalArgumentException("Path must be a recorded series: " + seriesPath);
        }
        return subscribeSectionedList(SectionedListPaths.newRecordedEpisodesBySeriesPath(seriesPath), RecordedSeason.class, RecordedEpisode.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Only RECORDED_SEASON paths are accepted; the episodes come back as a flat list.
     */
    @NonNull
    public Observable<FulfilledList<RecordedEpisode>> readRecordedEpisodesForSeason(@NonNull ObjectPath seasonPath) {
        if (seasonPath.getKind() != ObjectKind.RECORDED_SEASON) {
            throw new IllegalArgumentException("The provided path is not a recorded season: " + seasonPath);
        }
        return readList(ListPaths.newRecordedEpisodesBySeasonPath(seasonPath), RecordedEpisode.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordedEpisode>> subscribeRecordedEpisodesForSeason(@NonNull ObjectPath seasonPath) {
        if (seasonPath.getKind() != ObjectKind.RECORDED_SEASON) {
            throw new IllegalArgumentException("The provided path is not a recorded season: " + seasonPath);
        }
        return subscribeList(ListPaths.newRecordedEpisodesBySeasonPath(seasonPath), RecordedEpisode.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<RecordedEpisode> subscribeRecordedEpisode(@NonNull ObjectPath recordedEpisodePath) {
        if (recordedEpisodePath.getKind() != ObjectKind.RECORDED_EPISODE) {
            throw new IllegalArgumentException("The provided path is not a recorded episode: " + recordedEpisodePath);
        }
        return subscribeObject(recordedEpisodePath, RecordedEpisode.class, Optional.absent());
    }

    /**
     * The list path comes from airingsPathForRecordedShow, so the kind check here only narrows the
     * path to recorded shows. A recorded show kind not handled in that switch fails there with
     * IllegalStateException.
     */
    @NonNull
    public Observable<FulfilledList<RecordedAiring>> readRecordedAiringsForShow(@NonNull ObjectPath showPath) {
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("The provided path is not a recorded show: " + showPath);
        }
        return readList(airingsPathForRecordedShow(showPath), RecordedAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordedAiring>> subscribeRecordedAiringsForShow(@NonNull ObjectPath showPath) {
        if (!showPath.getKind().isRecordedShow()) {
            throw new IllegalArgumentException("The provided path is not a recorded show: " + showPath);
        }
        return subscribeList(airingsPathForRecordedShow(showPath), RecordedAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Maps each of the four recorded show kinds to its child list: episodes for series, airings
     * for movies and manual programs, events for sports. Any other kind throws
     * IllegalStateException, not IllegalArgumentException.
     */
    @NonNull
    public ListPath airingsPathForRecordedShow(@NonNull ObjectPath showPath) {
        switch (showPath.getKind()) {
            case RECORDED_SERIES:
                return ListPaths.newRecordedEpisodesBySeriesPath(showPath);
            case RECORDED_MOVIE:
                return ListPaths.newRecordedAiringsByMoviePath(showPath);
            case RECORDED_SPORT:
                return ListPaths.newRecordedEventsBySportPath(showPath);
            case RECORDED_MANUAL_PROGRAM:
                return ListPaths.newRecordedAiringsByManualProgramPath(showPath);
            default:
                throw new IllegalStateException("The provided show path does not correspond with a valid show type: " + showPath);
        }
    }

    /**
     * Sends only the watched flag; the updated RecordedAiring is decoded from the reply.
     */
    @NonNull
    public Observable<RecordedAiring> updateRecordedAiringWatched(@NonNull ObjectPath airingPath, boolean watched) {
        if (!airingPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not a recorded airing path: " + airingPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("watched", watched);
        return updateObject(APIRequest.PATCH(airingPath.getPath(), params), RecordedAiring.class, Optional.absent());
    }

    /**
     * Position is sent in whole seconds. TimeUnit truncates, so 90999 ms becomes 90.
     */
    @NonNull
    public Observable<RecordedAiring> updateRecordedAiring(@NonNull ObjectPath airingPath, long positionMs) {
        if (!airingPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not an airing path: " + airingPath);
        }
        final long positionSeconds = TimeUnit.MILLISECONDS.toSeconds(positionMs);
        final Map<String, Object> params = Maps.newHashMap();
        params.put("position", positionSeconds);
        return updateObject(APIRequest.PATCH(airingPath.getPath(), params), RecordedAiring.class, Optional.absent());
    }

    /**
     * Sends only the protected flag, under the key protected.
     */
    @NonNull
    public Observable<RecordedAiring> updateRecordedAiringProtected(@NonNull ObjectPath airingPath, boolean isProtected) {
        if (!airingPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not a recorded airing path: " + airingPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("protected", isProtected);
        return updateObject(APIRequest.PATCH(airingPath.getPath(), params), RecordedAiring.class, Optional.absent());
    }

    @NonNull
    public Observable<RecordedAiring> subscribeRecordedAiring(@NonNull ObjectPath airingPath) {
        if (!airingPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not an airing path: " + airingPath);
        }
        return subscribeObject(airingPath, RecordedAiring.class, Optional.absent());
    }

    @NonNull
    public Observable<RecordedAiring> readRecordedAiring(@NonNull ObjectPath airingPath) {
        if (!airingPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not an airing path: " + airingPath);
        }
        return readObject(airingPath, RecordedAiring.class, Optional.absent());
    }

    /**
     * POSTs to the airing's /watch sub-path with bandwidth and the remoteWatchShouldUseWamp flag,
     * then decodes a PlaybackSession. It waits up to PLAYBACK_REQUEST_MS, which is 45 seconds.
     */
    @NonNull
    public Observable<PlaybackSession> watchRecordedAiring(@NonNull ObjectPath recordedAiringPath, int bandwidth, boolean remoteWatchShouldUseWamp) {
        if (!recordedAiringPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not a recorded airing: " + recordedAiringPath);
        }
        final Map<String, Object> params = new HashMap<>();
        params.put("bandwidth", bandwidth);
        params.put("remoteWatchShouldUseWamp", remoteWatchShouldUseWamp);
        // mapError rewrites only APIException errors into PlaybackException, so playback callers
        // get one error type. Any other throwable passes through unchanged.
        return updateResource(APIRequest.POST(recordedAiringPath.getPath() + "/watch", params), PlaybackSession.class, Optional.of(Timeouts.PLAYBACK_REQUEST_MS))
                .compose(new mapError<>(ex -> ex instanceof APIException ? PlaybackException.fromAPIException((APIException)ex) : ex));
    }

    /**
     * Deletes through deleteObject with no timeout override.
     */
    @NonNull
    public Completable deleteRecordedAiring(@NonNull ObjectPath recordedAiringPath) {
        if (!recordedAiringPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not a recorded airing: " + recordedAiringPath);
        }
        return deleteObject(recordedAiringPath, Optional.absent());
    }

    /**
     * POSTs to the /stop sub-path with no parameters and drops the reply.
     */
    @NonNull
    public Completable stopRecordedAiring(@NonNull ObjectPath recordedAiringPath) {
        if (!recordedAiringPath.getKind().isRecordedAiring()) {
            throw new IllegalArgumentException("The provided path is not a recorded airing: " + recordedAiringPath);
        }
        return requestData(APIRequest.POST(recordedAiringPath.getPath() + "/stop"), Optional.absent()).ignoreElements();
    }

    /**
     * Date-keyed sections built by DateSection.fromKey. Unlike the letter-sectioned lists, no
     * sanitizer is applied to the result.
     */
    @NonNull
    public Observable<FulfilledSectionedList<DateSection, RecordedAiring>> subscribeRecentRecordedAirings() {
        return subscribeSectionedListUsingSyncTransform(new RecentRecordedAiringsSectionedListPath(), APISectionedObjectList.KeyType.DATE, RecordedAiring.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), DateSection.fromKey);
    }

    /**
     * Exact RECORDED_MOVIE check, then a plain subscription with no timeout.
     */
    @NonNull
    public Observable<RecordedMovie> subscribeRecordedMovie(@NonNull ObjectPath moviePath) {
        if (moviePath.getKind() != ObjectKind.RECORDED_MOVIE) {
            throw new IllegalArgumentException("The provided path is not a recorded movie: " + moviePath);
        }
        return subscribeObject(moviePath, RecordedMovie.class, Optional.absent());
    }

    /**
     * For RECORDED_MOVIE, airingsPathForRecordedShow picks the airings-by-movie list. The items
     * are decoded as RecordedMovieAiring rather than the general RecordedAiring.
     */
    @NonNull
    public Observable<FulfilledList<RecordedMovieAiring>> readRecordedMovieAiringsForMovie(@NonNull ObjectPath moviePath) {
        if (moviePath.getKind() != ObjectKind.RECORDED_MOVIE) {
            throw new IllegalArgumentException("Path must be a recorded movie: " + moviePath);
        }
        return readList(airingsPathForRecordedShow(moviePath), RecordedMovieAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordedMovieAiring>> subscribeRecordedMovieAiringsForMovie(@NonNull ObjectPath moviePath) {
        if (moviePath.getKind() != ObjectKind.RECORDED_MOVIE) {
            throw new IllegalArgumentException("The provided path is not a recorded movie: " + moviePath);
        }
        return subscribeList(airingsPathForRecordedShow(moviePath), RecordedMovieAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Only RECORDED_MOVIE_AIRING passes; general recorded airing kinds are rejected here.
     */
    @NonNull
    public Observable<RecordedMovieAiring> subscribeRecordedMovieAiring(@NonNull ObjectPath movieAiringPath) {
        if (movieAiringPath.getKind() != ObjectKind.RECORDED_MOVIE_AIRING) {
            throw new IllegalArgumentException("The provided path is not a recorded movie airing: " + movieAiringPath);
        }
        return subscribeObject(movieAiringPath, RecordedMovieAiring.class, Optional.absent());
    }

    @NonNull
    public Observable<RecordedSport> subscribeRecordedSport(@NonNull ObjectPath sportPath) {
        if (sportPath.getKind() != ObjectKind.RECORDED_SPORT) {
            throw new IllegalArgumentException("The provided path is not a recorded sport: " + sportPath);
        }
        return subscribeObject(sportPath, RecordedSport.class, Optional.absent());
    }

    /**
     * The sport path resolves to the events-by-sport list, decoded as RecordedSportEvent.
     */
    @NonNull
    public Observable<FulfilledList<RecordedSportEvent>> readRecordedSportEventsForSport(@NonNull ObjectPath sportPath) {
        if (sportPath.getKind() != ObjectKind.RECORDED_SPORT) {
            throw new IllegalArgumentException("Path must be a recorded sport: " + sportPath);
        }
        return readList(airingsPathForRecordedShow(sportPath), RecordedSportEvent.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordedSportEvent>> subscribeRecordedSportEventsForSport(@NonNull ObjectPath sportPath) {
        if (sportPath.getKind() != ObjectKind.RECORDED_SPORT) {
            throw new IllegalArgumentException("The provided path is not a recorded sport: " + sportPath);
        }
        return subscribeList(airingsPathForRecordedShow(sportPath), RecordedSportEvent.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Exact RECORDED_CHANNEL check, then a subscription with no timeout.
     */
    @NonNull
    public Observable<RecordedChannel> subscribeRecordedChannel(@NonNull ObjectPath channelPath) {
        if (channelPath.getKind() != ObjectKind.RECORDED_CHANNEL) {
            throw new IllegalArgumentException("ObjectPath is not a RecordedChannel: " + channelPath);
        }
        return subscribeObject(channelPath, RecordedChannel.class, Optional.absent());
    }

    @NonNull
    public Observable<RecordedSportEvent> subscribeRecordedSportEvent(@NonNull ObjectPath sportEventPath) {
        if (sportEventPath.getKind() != ObjectKind.RECORDED_SPORT_EVENT) {
            throw new IllegalArgumentException("The provided path is not a recorded sport event: " + sportEventPath);
        }
        return subscribeObject(sportEventPath, RecordedSportEvent.class, Optional.absent());
    }

    @NonNull
    public Observable<RecordedManualProgram> subscribeRecordedManualProgram(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.RECORDED_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a recorded manual program: " + programPath);
        }
        return subscribeObject(programPath, RecordedManualProgram.class, Optional.absent());
    }

    /**
     * Resolves to the airings-by-manual-program list, decoded as RecordedManualProgramAiring.
     */
    @NonNull
    public Observable<FulfilledList<RecordedManualProgramAiring>> readRecordedManualProgramAiringsForProgram(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.RECORDED_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("Path must be a recorded manual program: " + programPath);
        }
        return readList(airingsPathForRecordedShow(programPath), RecordedManualProgramAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<RecordedManualProgramAiring>> subscribeRecordedManualProgramAiringsForProgram(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.RECORDED_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a recorded manual program: " + programPath);
        }
        return subscribeList(airingsPathForRecordedShow(programPath), RecordedManualProgramAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<RecordedManualProgramAiring> subscribeRecordedManualProgramAiring(@NonNull ObjectPath airingPath) {
        if (airingPath.getKind() != ObjectKind.RECORDED_MANUAL_PROGRAM_AIRING) {
            throw new IllegalArgumentException("The provided path is not a recorded manual program airing: " + airingPath);
        }
        return subscribeObject(airingPath, RecordedManualProgramAiring.class, Optional.absent());
    }

    /**
     * Shared by the no-argument recorded list methods below. Each supplies only a path, and this
     * helper adds string keys, letter sections, the collection timeout and the null/empty section
     * cleanup.
     */
    @NonNull
    private Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedShowsSectionedList(@NonNull SectionedListPath path) {
        return subscribeSectionedListUsingSyncTransform(path, APISectionedObjectList.KeyType.STRING, RecordedShow.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey).map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedShowsSectionedList() {
        return subscribeRecordedShowsSectionedList(SectionedListPaths.newRecordedShowsPath());
    }

    /**
     * Items are typed as RecordedShow here even though the path lists series. The flag and path
     * overloads of this name above use RecordedSeries items.
     */
    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedSeriesSectionedList() {
        return subscribeRecordedShowsSectionedList(new RecordedSeriesSectionedListPath());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedMoviesSectionedList() {
        return subscribeRecordedShowsSectionedList(new RecordedMoviesSectionedListPath());
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, RecordedShow>> subscribeRecordedSportsSectionedList() {
        return subscribeRecordedShowsSectionedList(new RecordedSportsSectionedListPath());
    }

    /**
     * Guide counterpart of the recorded helper: same key type, letter mapping, timeout and
     * sanitizer, with GuideShow items.
     */
    @NonNull
    private Observable<FulfilledSectionedList<LetterSection, GuideShow>> subscribeGuideShowsSectionedList(@NonNull SectionedListPath path) {
        return subscribeSectionedListUsingSyncTransform(path, APISectionedObjectList.KeyType.STRING, GuideShow.class,
                                                        Optional.of(Timeouts.COLLECTION_REQUEST_MS), LetterSection.fromKey)
                .map(SectionedListSanitizer.removeNullAndEmptySections());
    }

    /**
     * The query options go into the list path; the section mapping is the same for shows, series,
     * movies and sports.
     */
    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, GuideShow>> subscribeGuideShowsSectionedList(@NonNull QueryOption... options) {
        return subscribeGuideShowsSectionedList(new GuideShowsSectionedListPath(options));
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, GuideShow>> subscribeGuideSeriesSectionedList(@NonNull QueryOption... options) {
        return subscribeGuideShowsSectionedList(new GuideSeriesSectionedListPath(options));
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, GuideShow>> subscribeGuideMoviesSectionedList(@NonNull QueryOption... options) {
        return subscribeGuideShowsSectionedList(new GuideMoviesSectionedListPath(options));
    }

    @NonNull
    public Observable<FulfilledSectionedList<LetterSection, GuideShow>> subscribeGuideSportsSectionedList(@NonNull QueryOption... options) {
        return subscribeGuideShowsSectionedList(new GuideSportsSectionedListPath(options));
    }

    /**
     * Calls the mediator directly so it can pass the one-minute collection timeout; most other
     * single-object subscriptions pass none.
     */
    @NonNull
    public Observable<GuideShow> subscribeGuideShow(@NonNull ObjectPath showPath) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("The provided path is not a guide show: " + showPath);
        }
        return usingSessionMediator(mediator -> mediator.subscribeObject(showPath, GuideShow.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS)));
    }

    @NonNull
    public Observable<GuideShow> observeGuideShow(@NonNull ObjectPath showPath) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("Path must be a guide show: " + showPath);
        }
        return observeObject(showPath, GuideShow.class);
    }

    /**
     * Same {schedule={rule=...}} body as the recorded show version, but decoded as GuideShow.
     */
    @NonNull
    public Observable<GuideShow> updateGuideShowScheduleRule(@NonNull ObjectPath showPath, @NonNull ShowScheduleInfo.ScheduleRule scheduleRule) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("The provided path is not a guide show path: " + showPath);
        }
        final Map<String, Object> ruleMap = Maps.newHashMap();
        ruleMap.put("rule", scheduleRule.toJson());
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", ruleMap);
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), GuideShow.class, Optional.absent());
    }

    /**
     * Same keep rule as the recorded versions: count only for COUNT, with 0 when the count is
     * absent.
     */
    @NonNull
    public Observable<GuideShow> updateGuideShowKeepConfig(@NonNull ObjectPath showPath, @NonNull KeepConfig keepConfig) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("The provided path is not a guide show path: " + showPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        final KeepRule rule = keepConfig.getRule();
        final Map<String, Object> keepMap = Maps.newHashMap();
        keepMap.put("rule", rule.getJson());
        if (keepConfig.getRule() == KeepRule.COUNT) {
            keepMap.put("count", keepConfig.getCount().or(0));
        }
        params.put("keep", keepMap);
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), GuideShow.class, Optional.absent());
    }

    /**
     * Lists the guide channels tied to the show, as a one-shot read with the collection timeout.
     */
    @NonNull
    public Observable<FulfilledList<GuideChannel>> searchGuideChannelsForGuideShow(@NonNull ObjectPath showPath) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("Path must be a GuideShow: " + showPath);
        }
        return readList(ListPaths.newSearchGuideChannelsForShowPath(showPath), GuideChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * The channel is optional. When it is absent, channel_path is put with a null value, which
     * HashMap accepts. When it is present it must be a GUIDE_CHANNEL, or the call throws before
     * any request is built.
     */
    @NonNull
    public Observable<GuideShow> updateShowScheduleChannel(@NonNull ObjectPath showPath, @NonNull Optional<ObjectPath> channelPath) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("The provided showPath is not a GuideShow: " + showPath);
        }
        if (channelPath.isPresent() && channelPath.get().getKind() != ObjectKind.GUIDE_CHANNEL) {
            throw new IllegalArgumentException("The provided channelPath is not a GuideChannel: " + channelPath);
        }
        final String path = channelPath.transform(ObjectPath::getPath).orNull();
        final Map<String, Object> map = Maps.newHashMap();
        map.put("channel_path", path);
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", map);
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), GuideShow.class, Optional.absent());
    }

    /**
     * Offsets are held in milliseconds but sent in whole seconds, truncated. For example, startMs
     * 120000 and endMs 300500 give start 120 and end 300. source carries the offset source's JSON
     * form.
     */
    @NonNull
    public Observable<GuideShow> updateShowScheduleOffsets(@NonNull ObjectPath showPath, @NonNull ScheduleOffsets scheduleOffsets) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("The provided showPath is not a GuideShow: " + showPath);
        }
        final Map<String, Object> offsetsMap = Maps.newHashMap();
        offsetsMap.put("source", scheduleOffsets.getOffsetSource().getJson());
        offsetsMap.put("start", TimeUnit.MILLISECONDS.toSeconds(scheduleOffsets.getStartMs()));
        offsetsMap.put("end", TimeUnit.MILLISECONDS.toSeconds(scheduleOffsets.getEndMs()));
        final Map<String, Object> scheduleMap = Maps.newHashMap();
        scheduleMap.put("offsets", offsetsMap);
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", scheduleMap);
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), GuideShow.class, Optional.absent());
    }

    /**
     * Combines keep and schedule in one PATCH. The keep part follows the same COUNT rule as
     * updateGuideShowKeepConfig. For non-manual programs the schedule part adds offsets in seconds
     * and the channel path, with null when scheduleInfo has no channel.
     */
    @NonNull
    public Observable<GuideShow> updateGuideShowScheduleInfo(@NonNull ObjectPath showPath, @NonNull ShowScheduleInfo scheduleInfo, @NonNull KeepConfig keepConfig) {
        if (!showPath.getKind().isGuideShow()) {
            throw new IllegalArgumentException("The provided showPath is not a GuideShow: " + showPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        final Map<String, Object> keepMap = Maps.newHashMap();
        keepMap.put("rule", keepConfig.getRule().getJson());
        if (keepConfig.getRule() == KeepRule.COUNT) {
            keepMap.put("count", keepConfig.getCount().or(0));
        }
        params.put("keep", keepMap);
        // Manual programs carry no schedule offsets or channel
        if (showPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            final ScheduleOffsets scheduleOffsets = scheduleInfo.getOffsets();
            final Map<String, Object> offsetsMap = Maps.newHashMap();
            offsetsMap.put("source", scheduleOffsets.getOffsetSource().getJson());
            offsetsMap.put("start", TimeUnit.MILLISECONDS.toSeconds(scheduleOffsets.getStartMs()));
            offsetsMap.put("end", TimeUnit.MILLISECONDS.toSeconds(scheduleOffsets.getEndMs()));
            final String channelPath = scheduleInfo.getChannelPath().transform(ObjectPath::getPath).orNull();
            final Map<String, Object> scheduleMap = Maps.newHashMap();
            scheduleMap.put("offsets", offsetsMap);
            scheduleMap.put("channel_path", channelPath);
            params.put("schedule", scheduleMap);
        }
        return updateObject(APIRequest.PATCH(showPath.getPath(), params), GuideShow.class, Optional.absent());
    }

    /**
     * Follows the airing and switches to the show it belongs to. distinctUntilChanged avoids
     * resubscribing to the same show when the airing changes in other fields; switchMap drops the
     * old show stream when the show path does change. The show path itself gets no kind check.
     */
    @NonNull
    public <T extends GuideShowType> Observable<T> subscribeShowForGuideAiring(@NonNull ObjectPath airingPath, @NonNull Class<T> expectedShowType) {
        return subscribeGuideAiring(airingPath).map(GuideAiring::getShowPath).distinctUntilChanged().switchMap((showPath)
                -> subscribeObject(showPath, expectedShowType, Optional.absent()));
    }

    @NonNull
    public Observable<GuideSeries> readGuideSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("The provided path is not a guide series: " + seriesPath);
        }
        return readObject(seriesPath, GuideSeries.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideSeries> subscribeGuideSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("The provided path is not a guide series: " + seriesPath);
        }
        return subscribeObject(seriesPath, GuideSeries.class, Optional.absent());
    }

    /**
     * Translates the series-specific rule one-to-one into ShowScheduleInfo.ScheduleRule (NONE,
     * ALL, NEW) and delegates. Any other constant throws IllegalArgumentException.
     */
    @NonNull
    public Observable<GuideSeries> updateGuideSeries(@NonNull ObjectPath seriesPath, @NonNull GuideSeries.ScheduleRule scheduleRule) {
        final ShowScheduleInfo.ScheduleRule showScheduleRule;
        switch (scheduleRule) {
            case NONE:
                showScheduleRule = ShowScheduleInfo.ScheduleRule.NONE;
                break;
            case ALL:
                showScheduleRule = ShowScheduleInfo.ScheduleRule.ALL;
                break;
            case NEW:
                showScheduleRule = ShowScheduleInfo.ScheduleRule.NEW;
                break;
            default:
                throw new IllegalArgumentException("Unknown GuideSeries.ScheduleRule = " + scheduleRule);
        }
        return updateGuideSeries(seriesPath, showScheduleRule);
    }

    /**
     * Unlike the show methods, the rule's JSON is placed directly under schedule, with no nested
     * rule key.
     */
    @NonNull
    public Observable<GuideSeries> updateGuideSeries(@NonNull ObjectPath seriesPath, @NonNull ShowScheduleInfo.ScheduleRule scheduleRule) {
        if (seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("The provided path is not a guide series: " + seriesPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", scheduleRule.toJson());
        return updateObject(APIRequest.PATCH(seriesPath.getPath(), params), GuideSeries.class, Optional.absent());
    }

    /**
     * Guide counterpart of airingsPathForRecordedShow. It handles four guide show kinds and throws
     * IllegalStateException for the rest.
     */
    @NonNull
    public ListPath airingsPathForGuideShow(@NonNull ObjectPath showPath) {
        switch (showPath.getKind()) {
            case GUIDE_SERIES:
                return ListPaths.newGuideEpisodesBySeriesPath(showPath);
            case GUIDE_MOVIE:
                return ListPaths.newGuideAiringsByMoviePath(showPath);
            case GUIDE_SPORT:
                return ListPaths.newGuideEventsBySportPath(showPath);
            case GUIDE_MANUAL_PROGRAM:
                return ListPaths.newGuideAiringsByManualProgramPath(showPath);
            default:
                throw new IllegalStateException("The provided show path does not correspond with a valid show type: " + showPath);
        }
    }

    /**
     * Passes true as the second argument to each list factory. The onlyScheduledAirings overloads
     * choose this method when their flag is set.
     */
    @NonNull
    public ListPath scheduledAiringsPathForGuideShow(@NonNull ObjectPath showPath) {
        switch (showPath.getKind()) {
            case GUIDE_SERIES:
                return ListPaths.newGuideEpisodesBySeriesPath(showPath, true);
            case GUIDE_MOVIE:
                return ListPaths.newGuideAiringsByMoviePath(showPath, true);
            case GUIDE_SPORT:
                return ListPaths.newGuideEventsBySportPath(showPath, true);
            case GUIDE_MANUAL_PROGRAM:
                return ListPaths.newGuideAiringsByManualProgramPath(showPath, true);
            default:
                throw new IllegalStateException("The provided show path does not correspond with a valid show type: " + showPath);
        }
    }

    /**
     * Uses the two-argument readObject, so no timeout override is passed.
     */
    @NonNull
    public Observable<GuideAiring> readGuideAiring(@NonNull ObjectPath airingPath) {
        if (!airingPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("The provided path is not a guide airing: " + airingPath);
        }
        return readObject(airingPath, GuideAiring.class);
    }

    /**
     * Builds the same {scheduled=...} body as updateGuideAiringScheduled below.
     */
    @NonNull
    public Observable<GuideAiring> updateGuideAiring(@NonNull ObjectPath airingPath, boolean scheduled) {
        if (!airingPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("The provided path is not a guide airing: " + airingPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("scheduled", scheduled);
        return updateObject(APIRequest.PATCH(airingPath.getPath(), params), GuideAiring.class, Optional.absent());
    }

    /**
     * There are two checks in order: the first rejects non-airings, and the second rejects only
     * manual program airings, since offsets are not accepted for them. Offsets go out in seconds
     * as in updateShowScheduleOffsets.
     */
    @NonNull
    public Observable<GuideAiring> updateGuideAiringScheduleOffsets(@NonNull ObjectPath airingPath, @NonNull ScheduleOffsets scheduleOffsets) {
        if (!airingPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("The provided path is not a GuideAiring: " + airingPath);
        }
        if (airingPath.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
            throw new IllegalArgumentException("Start/Stop offset not support for manual program airings: " + airingPath);
        }
        final Map<String, Object> offsetsMap = Maps.newHashMap();
        offsetsMap.put("source", scheduleOffsets.getOffsetSource().getJson());
        offsetsMap.put("start", TimeUnit.MILLISECONDS.toSeconds(scheduleOffsets.getStartMs()));
        offsetsMap.put("end", TimeUnit.MILLISECONDS.toSeconds(scheduleOffsets.getEndMs()));
        final Map<String, Object> scheduleMap = Maps.newHashMap();
        scheduleMap.put("offsets", offsetsMap);
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", scheduleMap);
        return updateObject(APIRequest.PATCH(airingPath.getPath(), params), GuideAiring.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideAiring> observeGuideAiring(@NonNull ObjectPath airingPath) {
        if (!airingPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("Path must be a guide airing: " + airingPath);
        }
        return observeObject(airingPath, GuideAiring.class);
    }

    @NonNull
    public Observable<GuideAiring> subscribeGuideAiring(@NonNull ObjectPath airingPath) {
        if (!airingPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("Path must be a guide airing: " + airingPath);
        }
        return subscribeObject(airingPath, GuideAiring.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideAiring> updateGuideAiringScheduled(@NonNull ObjectPath airingPath, boolean scheduled) {
        if (!airingPath.getKind().isGuideAiring()) {
            throw new IllegalArgumentException("The provided path is not a guide airing path: " + airingPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("scheduled", scheduled);
        return updateObject(APIRequest.PATCH(airingPath.getPath(), params), GuideAiring.class, Optional.absent());
    }

    /**
     * Date-sectioned like the recent recordings list, and likewise without a sanitizer.
     */
    @NonNull
    public Observable<FulfilledSectionedList<DateSection, GuideAiring>> subscribeComingSoonAirings() {
        return subscribeSectionedListUsingSyncTransform(new ComingSoonAiringsSectionedListPath(), APISectionedObjectList.KeyType.DATE,
                      GuideAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS), DateSection.fromKey);
    }

    @NonNull
    public Observable<GuideEpisode> readGuideEpisode(@NonNull ObjectPath episodePath) {
        if (episodePath.getKind() != ObjectKind.GUIDE_EPISODE) {
            throw new IllegalArgumentException("The provided path is not a guide episode: " + episodePath);
        }
        return readObject(episodePath, GuideEpisode.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideEpisode> subscribeGuideEpisode(@NonNull ObjectPath episodePath) {
        if (episodePath.getKind() != ObjectKind.GUIDE_EPISODE) {
            throw new IllegalArgumentException("The provided path is not a guide episode: " + episodePath);
        }
        return subscribeObject(episodePath, GuideEpisode.class, Optional.absent());
    }

    /**
     * Episodes grouped by GuideSeason. The overload below adds the onlyScheduledAirings flag to
     * the list path.
     */
    @NonNull
    public Observable<FulfilledSectionedList<GuideSeason, GuideEpisode>> subscribeGuideEpisodesForSeries(@NonNull ObjectPath seriesPath) {
        if (seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("Path must be a guide series: " + seriesPath);
        }
        return subscribeSectionedList(SectionedListPaths.newGuideEpisodesBySeriesPath(seriesPath), GuideSeason.class, GuideEpisode.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledSectionedList<GuideSeason, GuideEpisode>> subscribeGuideEpisodesForSeries(@NonNull ObjectPath seriesPath, boolean onlyScheduledAirings) {
        if (seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("Path must be a guide series: " + seriesPath);
        }
        return subscribeSectionedList(SectionedListPaths.newGuideEpisodesBySeriesPath(seriesPath, onlyScheduledAirings), GuideSeason.class, GuideEpisode.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<GuideSeason> readGuideSeason(@NonNull ObjectPath seasonPath) {
        if (seasonPath.getKind() != ObjectKind.GUIDE_SEASON) {
            throw new IllegalArgumentException("The provided path is not a guide season: " + seasonPath);
        }
        return readObject(seasonPath, GuideSeason.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideSeason> subscribeGuideSeason(@NonNull ObjectPath seasonPath) {
        if (seasonPath.getKind() != ObjectKind.GUIDE_SEASON) {
            throw new IllegalArgumentException("The provided path is not a guide season: " + seasonPath);
        }
        return subscribeObject(seasonPath, GuideSeason.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideMovie> readGuideMovie(@NonNull ObjectPath moviePath) {
        if (moviePath.getKind() != ObjectKind.GUIDE_MOVIE) {
            throw new IllegalArgumentException("The provided path is not a guide movie: " + moviePath);
        }
        return readObject(moviePath, GuideMovie.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideMovie> subscribeGuideMovie(@NonNull ObjectPath moviePath) {
        if (moviePath.getKind() != ObjectKind.GUIDE_MOVIE) {
            throw new IllegalArgumentException("The provided path is not a guide movie: " + moviePath);
        }
        return subscribeObject(moviePath, GuideMovie.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideMovieAiring> readGuideMovieAiring(@NonNull ObjectPath movieAiringPath) {
        if (movieAiringPath.getKind() != ObjectKind.GUIDE_MOVIE_AIRING) {
            throw new IllegalArgumentException("The provided path is not a guide movie airing: " + movieAiringPath);
        }
        return readObject(movieAiringPath, GuideMovieAiring.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideMovieAiring> subscribeGuideMovieAiring(@NonNull ObjectPath movieAiringPath) {
        if (movieAiringPath.getKind() != ObjectKind.GUIDE_MOVIE_AIRING) {
            throw new IllegalArgumentException("The provided path is not a guide movie airing: " + movieAiringPath);
        }
        return subscribeObject(movieAiringPath, GuideMovieAiring.class, Optional.absent());
    }

    /**
     * Without the flag, the full airings-by-movie list is used.
     */
    @NonNull
    public Observable<FulfilledList<GuideMovieAiring>> subscribeGuideMovieAiringsForMovie(@NonNull ObjectPath moviePath) {
        if (moviePath.getKind() != ObjectKind.GUIDE_MOVIE) {
            throw new IllegalArgumentException("The provided path is not a guide movie: " + moviePath);
        }
        return subscribeList(airingsPathForGuideShow(moviePath), GuideMovieAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<GuideMovieAiring>> subscribeGuideMovieAiringsForMovie(@NonNull ObjectPath moviePath, boolean onlyScheduledAirings) {
        if (moviePath.getKind() != ObjectKind.GUIDE_MOVIE) {
            throw new IllegalArgumentException("The provided path is not a guide movie: " + moviePath);
        }
        // The flag picks between the scheduled-only and the full list path. Both resolve through
        // the guide show switches above.
        return subscribeList(onlyScheduledAirings ? scheduledAiringsPathForGuideShow(moviePath) : airingsPathForGuideShow(moviePath), GuideMovieAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<GuideSport> readGuideSport(@NonNull ObjectPath sportPath) {
        if (sportPath.getKind() != ObjectKind.GUIDE_SPORT) {
            throw new IllegalArgumentException("The provided path is not a guide sport: " + sportPath);
        }
        return readObject(sportPath, GuideSport.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideSport> subscribeGuideSport(@NonNull ObjectPath sportPath) {
        if (sportPath.getKind() != ObjectKind.GUIDE_SPORT) {
            throw new IllegalArgumentException("The provided path is not a guide sport: " + sportPath);
        }
        return subscribeObject(sportPath, GuideSport.class, Optional.absent());
    }

    /**
     * Same one-to-one rule translation as updateGuideSeries, for the sport enum.
     */
    @NonNull
    public Observable<GuideSport> updateGuideSport(@NonNull ObjectPath sportPath, @NonNull GuideSport.ScheduleRule scheduleRule) {
        final ShowScheduleInfo.ScheduleRule showScheduleRule;
        switch (scheduleRule) {
            case NONE:
                showScheduleRule = ShowScheduleInfo.ScheduleRule.NONE;
                break;
            case ALL:
                showScheduleRule = ShowScheduleInfo.ScheduleRule.ALL;
                break;
            case NEW:
                showScheduleRule = ShowScheduleInfo.ScheduleRule.NEW;
                break;
            default:
                throw new IllegalArgumentException("Unknown GuideSport.ScheduleRule = " + scheduleRule);
        }
        return updateGuideSport(sportPath, showScheduleRule);
    }

    /**
     * Rule JSON directly under schedule, as for series, decoded as GuideSport.
     */
    @NonNull
    public Observable<GuideSport> updateGuideSport(@NonNull ObjectPath sportPath, @NonNull ShowScheduleInfo.ScheduleRule scheduleRule) {
        if (sportPath.getKind() != ObjectKind.GUIDE_SPORT) {
            throw new IllegalArgumentException("The provided path is not a guide sport: " + sportPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", scheduleRule.toJson());
        return updateObject(APIRequest.PATCH(sportPath.getPath(), params), GuideSport.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideSportEvent> readGuideSportEvent(@NonNull ObjectPath eventPath) {
        if (eventPath.getKind() != ObjectKind.GUIDE_SPORT_EVENT) {
            throw new IllegalArgumentException("The provided path is not a guide sport event: " + eventPath);
        }
        return readObject(eventPath, GuideSportEvent.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideSportEvent> subscribeGuideSportEvent(@NonNull ObjectPath eventPath) {
        if (eventPath.getKind() != ObjectKind.GUIDE_SPORT_EVENT) {
            throw new IllegalArgumentException("The provided path is not a guide sport event: " + eventPath);
        }
        return subscribeObject(eventPath, GuideSportEvent.class, Optional.absent());
    }

    /**
     * Events for one sport via airingsPathForGuideShow, decoded as GuideSportEvent.
     */
    @NonNull
    public Observable<FulfilledList<GuideSportEvent>> subscribeGuideSportEventsForSport(@NonNull ObjectPath sportPath) {
        if (sportPath.getKind() != ObjectKind.GUIDE_SPORT) {
            throw new IllegalArgumentException("The provided path is not a guide sport: " + sportPath);
        }
        return subscribeList(airingsPathForGuideShow(sportPath), GuideSportEvent.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<GuideSportEvent>> subscribeGuideSportEventsForSport(@NonNull ObjectPath sportPath, boolean onlyScheduledAirings) {
        if (sportPath.getKind() != ObjectKind.GUIDE_SPORT) {
            throw new IllegalArgumentException("The provided path is not a guide sport: " + sportPath);
        }
        return subscribeList(onlyScheduledAirings ? scheduledAiringsPathForGuideShow(sportPath) : airingsPathForGuideShow(sportPath), GuideSportEvent.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<GuideManualProgram> readGuideManualProgram(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        return readObject(programPath, GuideManualProgram.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideManualProgram> subscribeGuideManualProgram(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        return subscribeObject(programPath, GuideManualProgram.class, Optional.absent());
    }

    /**
     * Rule JSON directly under schedule, like the series and sport updates.
     */
    @NonNull
    public Observable<GuideManualProgram> updateGuideManualProgram(@NonNull ObjectPath programPath, @NonNull ShowScheduleInfo.ScheduleRule scheduleRule) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("schedule", scheduleRule.toJson());
        return updateObject(APIRequest.PATCH(programPath.getPath(), params), GuideManualProgram.class, Optional.absent());
    }

    /**
     * Puts the config and keep objects into the params as they are, where the show methods build
     * maps of JSON values first. How the objects are written out is left to APIRequest.
     */
    @NonNull
    public Observable<GuideManualProgram> updateGuideManualProgram(@NonNull ObjectPath programPath, @NonNull GuideManualProgramConfig manualProgramConfig, @NonNull KeepConfig keepConfig) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        final Map<String, Object> params = Maps.newHashMap();
        params.put("config", manualProgramConfig);
        params.put("keep", keepConfig);
        return updateObject(APIRequest.PATCH(programPath.getPath(), params), GuideManualProgram.class, Optional.absent());
    }

    /**
     * No kind check, since the program has no path until the server creates it. The reply is
     * decoded as the new GuideManualProgram.
     */
    @NonNull
    public Observable<GuideManualProgram> createGuideManualProgram(@NonNull GuideManualProgramConfig manualProgramConfig, @NonNull KeepConfig keepConfig) {
        final Map<String, Object> params = Maps.newHashMap();
        params.put("config", manualProgramConfig);
        params.put("keep", keepConfig);
        return updateObject(APIRequest.POST(CREATE_GUIDE_MANUAL_PROGRAM_PATH, params), GuideManualProgram.class, Optional.absent());
    }

    /**
     * Exact GUIDE_MANUAL_PROGRAM check, then deleteObject with no timeout.
     */
    @NonNull
    public Completable deleteGuideManualProgram(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        return deleteObject(programPath, Optional.absent());
    }

    /**
     * Despite the parameter name, the path must be a manual program airing.
     */
    @NonNull
    public Observable<GuideManualProgramAiring> readGuideManualProgramAiring(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        return readObject(programPath, GuideManualProgramAiring.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideManualProgramAiring> subscribeGuideManualProgramAiring(@NonNull ObjectPath airingPath) {
        if (airingPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + airingPath);
        }
        return subscribeObject(airingPath, GuideManualProgramAiring.class, Optional.absent());
    }

    /**
     * The airings-by-manual-program list, decoded as GuideManualProgramAiring.
     */
    @NonNull
    public Observable<FulfilledList<GuideManualProgramAiring>> subscribeGuideManualProgramAiringsForProgram(@NonNull ObjectPath programPath) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        return subscribeList(airingsPathForGuideShow(programPath), GuideManualProgramAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<GuideManualProgramAiring>> subscribeGuideManualProgramAiringsForProgram(@NonNull ObjectPath programPath, boolean onlyScheduledAirings) {
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("The provided path is not a guide manual program: " + programPath);
        }
        return subscribeList(onlyScheduledAirings ? scheduledAiringsPathForGuideShow(programPath) : airingsPathForGuideShow(programPath),
                              GuideManualProgramAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Full channel list, read once with the collection timeout.
     */
    @NonNull
    public Observable<FulfilledList<GuideChannel>> readGuideChannels() {
        return readList(ListPaths.newGuideChannelsListPath(), GuideChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<GuideChannel>> subscribeGuideChannels() {
        return subscribeList(ListPaths.newGuideChannelsListPath(), GuideChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * A KindQueryOption narrows the channel list to one show kind; the movies, sports and manual
     * program variants differ only in the Kind value.
     */
    @NonNull
    public Observable<FulfilledList<GuideChannel>> subscribeGuideChannelsForSeries() {
        return subscribeList(new GuideChannelsListPath(new KindQueryOption(KindQueryOption.Kind.SERIES)), GuideChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<GuideChannel>> subscribeGuideChannelsForMovies() {
        return subscribeList(new GuideChannelsListPath(new KindQueryOption(KindQueryOption.Kind.MOVIES)), GuideChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<GuideChannel>> subscribeGuideChannelsForSports() {
        return subscribeList(new GuideChannelsListPath(new KindQueryOption(KindQueryOption.Kind.SPORTS)), GuideChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<FulfilledList<GuideChannel>> subscribeGuideChannelsForManualPrograms(){
        return subscribeList(new GuideChannelsListPath(new KindQueryOption(KindQueryOption.Kind.MANUAL_PROGRAMS)), GuideChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Exact GUIDE_CHANNEL check, then a read with no timeout override.
     */
    @NonNull
    public Observable<GuideChannel> readGuideChannel(@NonNull ObjectPath guideChannelPath) {
        if (guideChannelPath.getKind() != ObjectKind.GUIDE_CHANNEL) {
            throw new IllegalArgumentException("ObjectPath is not a GuideChannel: " + guideChannelPath);
        }
        return readObject(guideChannelPath, GuideChannel.class, Optional.absent());
    }

    @NonNull
    public Observable<GuideChannel> subscribeGuideChannel(@NonNull ObjectPath guideChannelPath) {
        if (guideChannelPath.getKind() != ObjectKind.GUIDE_CHANNEL) {
            throw new IllegalArgumentException("ObjectPath is not a GuideChannel: " + guideChannelPath);
        }
        return subscribeObject(guideChannelPath, GuideChannel.class, Optional.absent());
    }

    /**
     * Same request shape, 45-second timeout and APIException-to-PlaybackException mapping as
     * watchRecordedAiring, but posted under the channel path.
     */
    @NonNull
    public Observable<PlaybackSession> watchGuideChannel(@NonNull ObjectPath guideChannelPath, int bandwidth, boolean remoteWatchShouldUseWamp) {
        if (guideChannelPath.getKind() != ObjectKind.GUIDE_CHANNEL) {
            throw new IllegalArgumentException("ObjectPath is not a GuideChannel: " + guideChannelPath);
        }
        final Map<String, Object> params = new HashMap<>();
        params.put("bandwidth", bandwidth);
        params.put("remoteWatchShouldUseWamp", remoteWatchShouldUseWamp);
        return updateResource(APIRequest.POST(guideChannelPath.getPath() + "/watch", params), PlaybackSession.class,
                              Optional.of(Timeouts.PLAYBACK_REQUEST_MS)).compose(new mapError<>(ex -> ex instanceof APIException ? PlaybackException.fromAPIException((APIException) ex) : ex));
    }

    /**
     * Each emitted entity list is wrapped in a new GuideGenreInfo. The kind-filtered variants
     * below add a KindQueryOption to the path.
     */
    @NonNull
    public Observable<GuideGenreInfo> subscribeGuideGenres() {
        return subscribeEntityList(new GuideGenresListPath(), GuideGenre.class, Optional.absent()).map(entityList -> new GuideGenreInfo(entityList.getEntities()));
    }

    @NonNull
    public Observable<GuideGenreInfo> subscribeGuideGenresForSeries() {
        return subscribeEntityList(new GuideGenresListPath(new KindQueryOption(KindQueryOption.Kind.SERIES)), GuideGenre.class, Optional.absent())
                .map(entityList -> new GuideGenreInfo(entityList.getEntities()));
    }

    @NonNull
    public Observable<GuideGenreInfo> subscribeGuideGenresForMovies() {
        return subscribeEntityList(new GuideGenresListPath(new KindQueryOption(KindQueryOption.Kind.MOVIES)), GuideGenre.class, Optional.absent())
                .map(entityList -> new GuideGenreInfo(entityList.getEntities()));
    }

    @NonNull
    public Observable<GuideGenreInfo> subscribeGuideGenresForSports() {
        return subscribeEntityList(new GuideGenresListPath(new KindQueryOption(KindQueryOption.Kind.SPORTS)), GuideGenre.class, Optional.absent())
                .map(entityList -> new GuideGenreInfo(entityList.getEntities()));
    }

    /**
     * Takes only the first ServerInfo, so each subscription builds one generator from the current
     * cache token plus the mediator's base URL. getMediator runs inside map, so a failure there
     * becomes a stream error.
     */
    @NonNull
    public Observable<ImageURLGenerator> getImageURLGenerator() {
        return usingSession(session -> session.getServerInfo().take(1)
                                              .map(ServerInfo::getCacheToken)
                                              .map(cacheToken -> {
                                                  final URL baseURL = session.getMediator().getBaseURL();
                                                  return new ImageURLGenerator(baseURL, cacheToken);
                                              }));
    }

    /**
     * Deletes the session resource with no timeout override.
     */
    @NonNull
    public Completable deletePlaybackSession(@NonNull ResourcePath sessionPath) {
        return deleteResource(sessionPath, Optional.absent());
    }

    /**
     * POSTs to the session path plus /keepalive with no parameters and decodes the returned
     * PlaybackSession.
     */
    @NonNull
    public Observable<PlaybackSession> keepAlivePlaybackSession(@NonNull ResourcePath sessionPath) {
        return updateResource(APIRequest.POST(sessionPath.getPath() + "/keepalive"), PlaybackSession.class, Optional.absent());
    }

    @NonNull
    public Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> readGuideAiringsForDateRange(@NonNull DateRange dateRange) {
        return readGuideAiringsForDateRange(dateRange, null);
    }

    /**
     * Sections are GuideChannel objects holding GuideAiring items. The dateRange and optional
     * channel list shape the path, with the one-minute timeout.
     */
    @NonNull
    public Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> readGuideAiringsForDateRange(@NonNull DateRange dateRange, @Nullable List<ObjectPath> channelPaths) {
        return readSectionedList(SectionedListPaths.newGuideAiringsByChannelPath(dateRange, channelPaths), GuideChannel.class, GuideAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * The load form takes a status instead of a timeout and passes null channel paths, like the
     * read shortcut.
     */
    @NonNull
    public Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> loadGuideAiringsForDateRange(@NonNull DateRange dateRange, @NonNull APIStatus status) {
        return loadGuideAiringsForDateRange(dateRange, null, status);
    }

    @NonNull
    public Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> loadGuideAiringsForDateRange(@NonNull DateRange dateRange, @Nullable List<ObjectPath> channelPaths,
                                                                                                      @NonNull APIStatus status) {
        return loadSectionedList(SectionedListPaths.newGuideAiringsByChannelPath(dateRange, channelPaths), status, GuideChannel.class, GuideAiring.class);
    }

    @NonNull
    public Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> subscribeGuideAiringsForDateRange(@NonNull DateRange dateRange) {
        return subscribeGuideAiringsForDateRange(dateRange, null);
    }

    /**
     * Private full form. Its public caller always passes null channel paths.
     */
    @NonNull
    private Observable<FulfilledSectionedList<GuideChannel, GuideAiring>> subscribeGuideAiringsForDateRange(@NonNull DateRange dateRange, @Nullable List<ObjectPath> channelPaths) {
        return subscribeSectionedList(SectionedListPaths.newGuideAiringsByChannelPath(dateRange, channelPaths), GuideChannel.class, GuideAiring.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    /**
     * Channel scan state as a resource, fetched once here and followed by the subscribe form
     * below.
     */
    @NonNull
    public Observable<ChannelScanInfo> requestChannelScanInfo() {
        return requestResource(ResourcePath.CHANNEL_SCAN_INFO, ChannelScanInfo.class);
    }

    @NonNull
    public Observable<ChannelScanInfo> subscribeChannelScanInfo() {
        return subscribeResource(ResourcePath.CHANNEL_SCAN_INFO, ChannelScanInfo.class);
    }

    /**
     * Unlike most object readers, no kind check is made on the scan path.
     */
    @NonNull
    public Observable<ChannelScan> readChannelScan(@NonNull ObjectPath channelScanPath) {
        return readObject(channelScanPath, ChannelScan.class, Optional.absent());
    }

    @NonNull
    public Observable<ChannelScan> subscribeChannelScan(@NonNull ObjectPath channelScanPath) {
        return subscribeObject(channelScanPath, ChannelScan.class, Optional.absent());
    }

    /**
     * POST with no parameters. The reply is decoded as the new ChannelScan, whose path the commit
     * and discovered-channel calls take.
     */
    @NonNull
    public Observable<ChannelScan> createChannelScan() {
        return updateObject(APIRequest.POST("/channels/scans"), ChannelScan.class, Optional.absent());
    }

    /**
     * The body is the list of chosen discovered channel paths itself, not a map. The request waits
     * up to ten minutes and the reply is dropped.
     */
    @NonNull
    public Completable commitChannelScan(@NonNull ObjectPath channelScanPath, @NonNull List<ObjectPath> discoveredChannelPaths) {
        return requestData(APIRequest.POST(channelScanPath.getPath()+"/commit", discoveredChannelPaths),
                Optional.of(Timeouts.RECEDING_GLACIER_MS)).ignoreElements();
    }

    /**
     * Channels found by one scan, listed under the scan path with the collection timeout.
     */
    @NonNull
    public Observable<FulfilledList<DiscoveredChannel>> subscribeDiscoveredChannelsList(@NonNull ObjectPath channelScanPath) {
        return subscribeList(ListPaths.newDiscoveredChannelsPath(channelScanPath), DiscoveredChannel.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<DiscoveredChannel> subscribeDiscoveredChannel(@NonNull ObjectPath discoveredChannelPath) {
        return subscribeObject(discoveredChannelPath, DiscoveredChannel.class, Optional.absent());
    }

    /**
     * Either part or both may be sent. For example, only timeZoneId gives a body of just
     * timezone={name=...}. With both absent the call throws before building anything.
     */
    @NonNull
    public Observable<LocationInfo> commitEditLocation(@NonNull Optional<String> postalCode, @NonNull Optional<String> timeZoneId) {
        if (!(postalCode.isPresent() || timeZoneId.isPresent())) {
            throw new IllegalArgumentException("At least one of postalCode or timeZoneId must be provided");
        }
        final Map<String, Object> params = Maps.newHashMap();
        if (postalCode.isPresent()) {
            final Map<String, Object> postalCodeMap = Maps.newHashMap();
            postalCodeMap.put("postal_code", postalCode.get());
            params.put("location", postalCodeMap);
        }
        if (timeZoneId.isPresent()) {
            final Map<String, Object> timezoneMap = Maps.newHashMap();
            timezoneMap.put("name", timeZoneId.get());
            params.put("timezone", timezoneMap);
        }
        return updateResource(APIRequest.PATCH(ResourcePath.LOCATION_INFO.getPath(), params), LocationInfo.class, Optional.absent());
    }

    /**
     * Tuner devices as a subscribed list with the collection timeout; the single-device form below
     * has no kind check.
     */
    @NonNull
    public Observable<FulfilledList<TunerDevice>> subscribeTunerDeviceList() {
        return subscribeList(ListPaths.newTunerDeviceListPath(), TunerDevice.class, Optional.of(Timeouts.COLLECTION_REQUEST_MS));
    }

    @NonNull
    public Observable<TunerDevice> subscribeTunerDevice(@NonNull ObjectPath tunerDevicePath) {
        return subscribeObject(tunerDevicePath, TunerDevice.class, Optional.absent());
    }

    /**
     * The password goes through Rot13.INSTANCE.transform before it is put in the account map,
     * while the username is sent as given. The request uses the ten-minute timeout and decodes the
     * reply as LocastInfo.
     */
    @NonNull
    public Observable<LocastInfo> performLocastSignIn(@NonNull String username, @NonNull String password) {
        final Map<String, Object> params = Maps.newHashMap();
        final Map<String, Object> accountMap = Maps.newHashMap();
        accountMap.put("username", username);
        accountMap.put("password", Rot13.INSTANCE.transform(password));
        params.put("account", accountMap);
        return updateResource(APIRequest.POST("/account/locast/sign_in", params), LocastInfo.class, Optional.of(Timeouts.RECEDING_GLACIER_MS));
    }

    /**
     * POST with no parameters; completes when the server replies.
     */
    @NonNull
    public Completable performLocastSignOut() {
        return requestData(APIRequest.POST("/account/locast/sign_out"), Optional.absent()).ignoreElements();
    }

    /**
     * First fetches the public address text through RxHttp, outside any session; if that fetch
     * fails, the Completable fails and no upload is sent. The chosen request is then sent with a
     * ten-minute timeout, 600000 ms, and its reply dropped.
     */
    @NonNull
    public Completable uploadLogs() {
        return findPublicIP().map(ip -> {
                // A substring match on the fetched text picks the request. On a match, the POST
                // carries an empty data map plus a separate lc=true parameter map; otherwise it is
                // a bare POST to the same path.
                if (ip.contains("203.0.113.10")) {
                    final Map<String, Object> requestData = Maps.newHashMap();
                    final Map<String, Object> params = Maps.newHashMap();
                    params.put("lc", true);
                    return APIRequest.POST(UPLOAD_LOGS_PATH, requestData, params);
                } else {
                    return APIRequest.POST(UPLOAD_LOGS_PATH);
                }
            }).switchMapCompletable(request -> requestData(request, Optional.of((int) TimeUnit.MINUTES.toMillis(10))).ignoreElements());

    }

    /**
     * Plain HTTP GET asking an external IP lookup service for a text reply. It uses neither the
     * session nor the mediator.
     */
    @NonNull
    private Observable<String> findPublicIP() {
        return RxHttp.get("https://api.ipify.org?format=text");

    }

    // Connection constants //

    private static final String ACCOUNT_REFRESH_PATH = "/account/subscription/refresh";

    /**
     * These relative paths are handed to APIRequest by the refresh, firmware, drive, location,
     * program and log methods above.
     */
    private static final String GUIDE_STATE_REFRESH_PATH = "/server/guide/refresh";

    private static final String CHECK_FIRMWARE_UPDATE_PATH = "/server/update/check";

    private static final String START_FIRMWARE_UPDATE_PATH = "/server/update/start";

    private static final String FORMAT_HARD_DRIVE_PATH = "/server/harddrives/format";

    private static final String RESOLVE_LOCATION_PATH = "/server/location/resolve";

    /**
     * POSTing here creates a manual program; see createGuideManualProgram.
     */
    private static final String CREATE_GUIDE_MANUAL_PROGRAM_PATH = "/guide/programs";

    private static final String UPLOAD_LOGS_PATH = "/maint/upload_logs";

    // Other //

    private static final class Timeouts {
        // default milliseconds to wait for normal fetches of collections
        public static final int COLLECTION_REQUEST_MS = (int) TimeUnit.MINUTES.toMillis(1);

        /**
         * 45 seconds, 45000 ms, used by both watch methods. Like the other two constants, the
         * value fits in an int after the cast.
         */
        public static final int PLAYBACK_REQUEST_MS = (int) TimeUnit.SECONDS.toMillis(45);

        // milliseconds to wait for long-running requests
        public static final int RECEDING_GLACIER_MS = (int) TimeUnit.MINUTES.toMillis(10);

    }

    /**
     * Each constant carries the lowercase string sent as the filter value by
     * bulkDeleteRecordedShowAirings; for example, WATCHED sends "watched".
     */
    public enum BulkDeleteFilter {
        UNPROTECTED("unprotected"),
        WATCHED("watched"),
        FAILED("failed");

        /**
         * Set once by the constructor and read through getFilterString.
         */
        private final String mFilterString;

        BulkDeleteFilter(String filterString) {
            mFilterString = filterString;
        }

        public String getFilterString() {
            return mFilterString;
        }
    }
}
