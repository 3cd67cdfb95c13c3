/*
 * Coordinates access to the server's JSON by combining a network client, a local JSON store, a
 * push notifier and an in-memory dispatcher that delivers values to observers of each path. Calls
 * come in families. Read methods fetch truth from storage with TRUTH status, or from the server if
 * storage has none. Load methods touch only storage. Observe methods listen to dispatched updates,
 * and subscribe methods concatenate these into one long-lived stream. Server results for objects
 * and collections are written to the store and then dispatched. Notifier events, wired up in the
 * constructor, invalidate stored entries and re-request only paths that currently have dispatcher
 * registrations.
 */
package com.raltania.tablo.model.api;

import android.util.LruCache;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.raltania.common.Pair;
import com.raltania.rx.RxCloseable;
import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.transformers.bufferWhen;
import com.raltania.rx.transformers.concatWithLast;
import com.raltania.rx.transformers.log;
import com.raltania.rx.transformers.logCompletable;
import com.raltania.rx.transformers.onNextDo;
import com.raltania.rx.transformers.removeDuplicatesFromList;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.analytics.AnalyticsEvent;
import com.raltania.tablo.analytics.events.JSONParseErrorEvent;
import com.raltania.tablo.analytics.events.RequestSocketErrorEvent;
import com.raltania.tablo.analytics.events.ResourceRequestErrorEvent;
import com.raltania.tablo.model.api.APIParser.APIParserException;
import com.raltania.tablo.model.api.data.APIObjectList;
import com.raltania.tablo.model.api.data.Entity;
import com.raltania.tablo.model.api.data.EntityList;
import com.raltania.tablo.model.api.data.Fulfillable;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.api.data.sectioned.APIObjectListSection;
import com.raltania.tablo.model.api.data.sectioned.APISectionKey;
import com.raltania.tablo.model.api.data.sectioned.APISectionedObjectList;
import com.raltania.tablo.model.api.data.sectioned.APISectionedObjectList.KeyType;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.api.data.sectioned.ObjectPathAPISectionKey;
import com.raltania.tablo.model.api.internal.APIBatch;
import com.raltania.tablo.model.api.internal.APIBatchFulfiller;
import com.raltania.tablo.model.api.internal.APIClient;
import com.raltania.tablo.model.api.internal.APINotifier;
import com.raltania.tablo.model.api.internal.APIStorageFulfiller;
import com.raltania.tablo.model.api.internal.APIStore;
import com.raltania.tablo.model.api.internal.APIStore.APIStoreEntry;
import com.raltania.tablo.model.api.internal.APIStoreRead;
import com.raltania.tablo.model.api.internal.dispatch.APIDispatchEvent;
import com.raltania.tablo.model.api.internal.dispatch.APIDispatcher;
import com.raltania.tablo.model.api.types.APIBatchRequest;
import com.raltania.tablo.model.api.types.APIPath;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.api.types.APIStatus;
import com.raltania.tablo.model.api.types.APITruthJSON;
import com.raltania.tablo.model.api.types.APITruthSource;
import com.raltania.tablo.model.api.types.CollectionPath;
import com.raltania.tablo.model.client.Client;
import com.raltania.tablo.model.config.ClientFeature;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.exceptions.api.CacheMissException;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.notifier.events.OfflineEvent;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.paths.lists.ListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPath;
import com.raltania.tablo.model.objects.types.ObjectType;
import com.raltania.tablo.model.objects.types.ResourceType;
import com.raltania.tablo.model.pvr.Tablo;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Function;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static com.raltania.tablo.model.api.APIParser.deserialize;
import static com.raltania.tablo.model.api.APIParser.deserializeElement;
import static com.raltania.tablo.model.api.APIParser.sParserScheduler;
import static com.raltania.tablo.model.api.APIParser.sPostParserScheduler;
import static com.raltania.tablo.model.api.data.sectioned.APISectionedObjectList.KeyType.OBJECT_PATH;

/**
 * Instances come only from open(), because the constructor is private. Calling close() disposes
 * notification processing and closes the dispatcher, notifier, store and client.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class APIMediator {
    // Wall-clock time of the last event added to mEventHistory. Starting at zero means the first
    // check always clears the history, since far more than ten minutes have passed since the
    // epoch.
    private long mLastEventHistoryUpdateTimeMs = 0;
    // Recently logged analytics events, each keyed by itself, so lookups rely on AnalyticsEvent
    // equality. It holds at most five entries and evicts the least recently used one. It is also
    // the lock object for the analytics logging methods.
    private final LruCache<AnalyticsEvent, AnalyticsEvent> mEventHistory = new LruCache<>(5);

    private final APIClient mClient;
    private final APIStore mStore;
    private final APINotifier mNotifier;
    private final APIDispatcher mDispatcher;
    // Holds the notification-processing subscriptions started in the constructor; close() disposes
    // them.
    private CompositeDisposable mDisposable;

    // Pairs the raw JSON of a response with the object deserialized from it. This lets
    // updateResource publish the raw JSON under the path read from the deserialized resource.
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static final class APIResourceJSON<T extends ResourceType> {
        private final JsonElement mJSON;
        private final T mDeserialized;

        public APIResourceJSON(JsonElement json, T deserialized) {
            mJSON = json;
            mDeserialized = deserialized;
        }

        public JsonElement getJSON() {
            return mJSON;
        }

        public T getDeserialized() {
            return mDeserialized;
        }
    }

    // Splits paths into ObjectPath entries, which are refreshed through batch requests, and every
    // other path, which is refreshed one at a time. Each input path lands in exactly one of the
    // two sets.
    private static final class APIPathGroups {
        private final Set<ObjectPath> mObjectPaths = new HashSet<>();
        private final Set<APIPath> mOtherPaths = new HashSet<>();

        public APIPathGroups(Set<APIPath> pathsToRefresh) {
            for (APIPath path : pathsToRefresh) {
                if (path instanceof ObjectPath) {
                    mObjectPaths.add((ObjectPath) path);
                } else {
                    mOtherPaths.add(path);
                }
            }
        }

        public Set<ObjectPath> getObjectPaths() {
            return mObjectPaths;
        }

        public Set<APIPath> getOtherPaths() {
            return mOtherPaths;
        }
    }

    // Invoked by combineLatest in open() once the client, store and notifier have each emitted.
    // The dispatcher is created fresh here. Notification processing starts immediately, so
    // notifier events can trigger refreshes before the caller receives this instance.
    private APIMediator(APIClient client, APIStore store, APINotifier APINotifier) {
        this.mClient = client;
        this.mStore = store;
        this.mNotifier = APINotifier;
        mDispatcher = new APIDispatcher();

        mDisposable = new CompositeDisposable();
        mDisposable.add(setupNotificationProcessing());
    }

    // Largest number of object paths sent in one batch request. doRefreshPaths splits
    // notifier-driven refreshes into chunks of this size.
    public int getBatchSize() {
        return mClient.getBatchSize();
    }

    public URL getBaseURL() {
        return mClient.getBaseURL();
    }

    public APIStore getStore() {
        return mStore;
    }

    // Connection state comes from the notifier, not from the HTTP client.
    public Observable<Boolean> isConnected() {
        return mNotifier.isConnected();
    }

    // Opens the client, store and notifier concurrently. Each one is cached, so when
    // closeComponents resubscribes after a failure it closes the instance already opened rather
    // than opening a second one.
    public static Observable<APIMediator> open(Tablo.Configuration config, ResolvedTabloInfo resolvedTabloInfo) {
        final URL baseURL = resolvedTabloInfo.getBaseUrl();
        final Client localClient = config.getClient();

        // Remote connect is chosen only when the server version enables the remote-connect feature
        // and the device is not local. For example, a local device whose version supports the
        // feature still uses the local client.
        final boolean isRcvTablo = ClientFeature.REMOTE_CONNECT_VIA_WAMP
                .isEnabledForServerVersion(resolvedTabloInfo.getServerInfo().getVersion());

        // Never use remote connect for local tablos
        final Client remoteClient = !resolvedTabloInfo.isLocal() && isRcvTablo
                ? config.getRemoteClient()
                : localClient;

        // cacheWithInitialCapacity replays the opened client, or its failure, to later subscribers
        // such as closeComponent.
        Observable<APIClient> client = APIClient
                .open(remoteClient, resolvedTabloInfo.getServerID(), baseURL)
                .cacheWithInitialCapacity(1);

        Observable<APIStore> store = APIStore
                .open(config.getStorage(), resolvedTabloInfo)
                .toObservable()
                .cacheWithInitialCapacity(1);

        Observable<APINotifier> notifier = APINotifier
                .open(config.getNotifier(), baseURL)
                .toObservable()
                .cacheWithInitialCapacity(1);

        // combineLatest builds a mediator once all three components have emitted. It builds
        // another on any later emission from a component.
        return Observable
                .combineLatest(client, store, notifier, APIMediator::new)
                .compose(new log<>("APIMediator.open_combineLatest(client, store, notifier)"))

                // On error, close any components that were opened (ignoring errors from closing them),
                // then re-emit the original error.
                .onErrorResumeNext(e -> closeComponents(client, store, notifier)
                        .compose(new logCompletable("APIMediator.open_closeComponents"))
                        .<APIMediator>toObservable()
                        .concatWith(Observable.error(e)))

                .doOnError(e -> Timber.e(e, "APIMediator failed to open: " + e));
    }

    // Closes the client, store and notifier in that order. Each close swallows its own errors, so
    // one failing or missing component does not stop the others.
    private static Completable closeComponents(Observable<? extends RxCloseable> client,
                                               Observable<? extends RxCloseable> store,
                                               Observable<? extends RxCloseable> notifier) {
        return Completable.concatArray(
                closeComponent(client),
                closeComponent(store),
                closeComponent(notifier));
    }

    // When a component failed to open, its cached error is replayed here and swallowed, so nothing
    // is closed for it. take(1) limits the close to the first instance emitted.
    private static Completable closeComponent(Observable<? extends RxCloseable> component) {
        // Close only the first emitted component; errors while closing are ignored.
        return component
                .take(1)
                .switchMapCompletable(RxCloseable::close)
                .onErrorComplete();
    }

    // Client

    public Completable close() {
        // Deferred so disposal happens on subscription rather than when close() is called.
        // Notification processing is disposed first so notifier events stop triggering work. The
        // components then close in sequence, and concatArray stops at the first error, leaving any
        // later components open.
        return Completable.defer(() -> {
            if (mDisposable != null) {
                mDisposable.dispose();
            }

            return Completable.concatArray(
                    mDispatcher.close(),
                    mNotifier.close(),
                    mStore.close(),
                    mClient.close());
        });
    }

    // == Resources ==

    public Observable<JsonElement> requestResourceJSON(ResourcePath resourcePath) {
        // Fetches the resource from the server and dispatches each response to observers of
        // resourcePath. Unlike objects and collections, resource JSON is not written to the store
        // here.
        return requestJSON(
                resourcePath.toResource(), Optional.absent())
                .compose(new onNextDo<>(json -> publishJSON(resourcePath, json)));
    }

    public Observable<JsonElement> requestResourceJSON(ResourcePath resourcePath, Optional<Integer> timeout) {
        return requestJSON(resourcePath.toResource(), timeout)
                .compose(new onNextDo<>(json -> publishJSON(resourcePath, json)));
    }

    // Passes an absent timeout to the overload that reports failures to analytics.
    public <T extends ResourceType> Observable<T> requestResource(ResourcePath resourcePath, Class<T> clazz) {
        return requestResource(resourcePath, clazz, Optional.<Integer>absent());
    }

    public <T extends ResourceType> Observable<T> requestResource(ResourcePath resourcePath,
                                                                  Class<T> clazz,
                                                                  Optional<Integer> timeout) {
        // Errors from the request or from deserialization are reported to analytics unless they
        // are a ClosedException. doOnError only observes, so the error still reaches the
        // subscriber.
        return requestResourceJSON(resourcePath, timeout)
                .compose(deserializeElement(clazz))
                .doOnError(e -> {
                    if (e instanceof ClosedException) {
                        return;
                    }

                    logAnalyticsResourceRequestFailed(resourcePath, e);
                });
    }

    // Sends any request and treats its response as the new state of a resource. The publish uses
    // the path carried by the deserialized resource, not the request path, so the response must
    // deserialize as clazz before anything is dispatched.
    public <T extends ResourceType> Observable<T> updateResource(APIRequest apiRequest,
                                                                 Class<T> clazz,
                                                                 Optional<Integer> timeout) {
        return requestJSON(apiRequest, timeout)
                .flatMap(json -> {
                    // One item is used twice. combineLatest of two single-item streams yields
                    // exactly one pair, and a deserialization failure fails the whole item instead
                    // of publishing raw JSON.
                    Observable<JsonElement> jsonObservable = Observable.just(json);

                    return Observable
                            .combineLatest(
                                    jsonObservable,
                                    jsonObservable.compose(deserializeElement(clazz)),
                                    APIResourceJSON::new);

                })
                .compose(new onNextDo<>(apiResourceJSON -> {
                    JsonElement json = apiResourceJSON.getJSON();
                    ResourceType deserialized = apiResourceJSON.getDeserialized();

                    return publishJSON(deserialized.getPath(), json);
                }))
                .map(APIResourceJSON::getDeserialized);
    }

    // Emits only dispatched updates, so nothing arrives until some later publish for this path.
    public <T extends ResourceType> Observable<T> observeResource(ResourcePath resourcePath, Class<T> clazz) {
        return observeJSON(resourcePath)
                .compose(deserializeElement(clazz))
                .doOnError(e -> {
                    if (e instanceof ClosedException) {
                        return;
                    }

                    logAnalyticsResourceRequestFailed(resourcePath, e);
                });
    }

    // The server response comes first, then live updates. observeJSON is subscribed only after the
    // request completes, because concat subscribes its sources one after another.
    public <T extends ResourceType> Observable<T> subscribeResource(ResourcePath resourcePath, Class<T> clazz, Optional<Integer> timeout) {
        return Observable
                .concat(
                        requestResourceJSON(resourcePath, timeout),
                        observeJSON(resourcePath))
                .compose(deserializeElement(clazz))
                .doOnError(e -> {
                    if (e instanceof ClosedException) {
                        return;
                    }

                    logAnalyticsResourceRequestFailed(resourcePath, e);
                });
    }

    // Sends the same request and publish as requestResourceJSON but emits nothing. It always asks
    // the server, because it bypasses storage. refreshVerifiedPaths uses it for notifier-driven
    // refreshes.
    public Completable refreshResource(ResourcePath resourcePath) {
        return requestJSON(resourcePath.toResource(), Optional.absent())
                .compose(new onNextDo<>(json -> publishJSON(resourcePath, json)))
                .ignoreElements();
    }

    //== Resource Deletes ==

    public Completable deleteResource(ResourcePath resourcePath) {
        return deleteResource(resourcePath, Optional.absent());
    }

    // Storage removal and the delete dispatch run only after the server DELETE succeeds. A failed
    // request leaves cached and observed values untouched.
    public Completable deleteResource(ResourcePath resourcePath, Optional<Integer> timeout) {
        return requestData(APIRequest.DELETE(resourcePath.getPath()), timeout)
                .ignoreElements()
                .concatWith(deleteJSON(resourcePath));
    }

    // == JSON ==

    public Observable<String> requestData(APIRequest apiRequest) {
        return mClient.requestData(apiRequest, Optional.absent());
    }

    public Observable<String> requestData(APIRequest apiRequest, Optional<Integer> timeout) {
        return mClient.requestData(apiRequest, timeout);
    }

    // Unlike the timeout overload, this one reports no analytics for socket or parse failures.
    public Observable<JsonElement> requestJSON(APIRequest apiRequest) {
        return requestData(apiRequest, Optional.absent())
                .compose(deserialize(JsonElement.class));
    }

    // Socket failures are reported before parsing and parser failures after it; other errors pass
    // through unreported. Both hooks only observe, so the original error still reaches the
    // subscriber.
    public Observable<JsonElement> requestJSON(APIRequest apiRequest, Optional<Integer> timeout) {
        return requestData(apiRequest, timeout)
                .doOnError(e -> {
                    // SocketTimeoutException extends InterruptedIOException rather than
                    // SocketException, so both types must be checked to cover timeouts.
                    if (!(e instanceof SocketException || e instanceof SocketTimeoutException)) {
                        return;
                    }

                    logAnalyticsEventForRequestSocketError(apiRequest, e);
                })
                .compose(deserialize(JsonElement.class))
                .doOnError(e -> {
                    if (!(e instanceof APIParserException)) {
                        return;
                    }

                    logAnalyticsEventForJSONStructuralError(apiRequest, (APIParserException) e);
                });
    }

    // JSON Storage

    public Observable<APIStoreRead> loadCachedJSON(APIPath path, APIStatus status) {
        // A single storage read wrapped as an Observable. Whether a miss completes empty or errors
        // depends on APIStore.read.
        return mStore.read(path, status).toObservable();
    }

    // An empty read, or one whose entry is no longer stale, becomes CacheMissException. The
    // subscribe methods here swallow that with onErrorComplete.
    public Observable<JsonElement> readStaleJSON(APIPath path) {
        return loadCachedJSON(path, APIStatus.STALE)
                // Only keep entries that are still stale.
                .filter(json -> json.getStatus().isStale())
                .map(APIStoreRead::getJson)
                .switchIfEmpty(Observable.error(new CacheMissException()));
    }

    // Passes an absent timeout to the overload that does the storage-then-server lookup.
    public Observable<APITruthJSON> readTruthJSON(APIPath path) {
        return readTruthJSON(path, Optional.absent());
    }

    // Tries storage with TRUTH status first and asks the server only when storage yields nothing.
    // The source tag lets callers re-cache only data that came from the server.
    public Observable<APITruthJSON> readTruthJSON(APIPath path, Optional<Integer> timeout) {
        return loadCachedJSON(path, APIStatus.TRUTH)
                .map(cached -> new APITruthJSON(APITruthSource.STORAGE, cached.getJson()))
                // Ignore storage errors so that the request to the server still runs.
                .onErrorComplete()
                .switchIfEmpty(requestJSON(path.toResource(), timeout)
                        .map(json -> new APITruthJSON(APITruthSource.SERVER, json)));
    }

    // Registers with the dispatcher for a path that may contain wildcards. This form always
    // normalizes them.
    public Observable<JsonElement> observeJSON(APIPath pathWithWildcards) {
        return mDispatcher.register(pathWithWildcards, true);
    }

    // Lets the caller choose whether the dispatcher normalizes wildcards in the path.
    public Observable<JsonElement> observeJSON(APIPath pathWithWildcards, boolean normalizeWildcards) {
        return mDispatcher.register(pathWithWildcards, normalizeWildcards);
    }

    // Entries with null JSON are deletions; the rest are updates. Updates run before deletes, so
    // if a path appears in both groups, the delete runs last.
    public Completable cacheJSON(List<APIStoreEntry> jsonEntries) {
        List<APIStoreEntry> updates = new ArrayList<>();
        List<APIPath> deletes = new ArrayList<>();

        for (APIStoreEntry entry : jsonEntries) {
            JsonElement json = entry.getJSON();

            if (json == null) {
                APIPath path = entry.getPath();

                deletes.add(path);
            } else {
                updates.add(entry);
            }
        }

        // The store is called at call time, not on subscription. An empty group uses
        // Completable.complete(), so the store never receives an empty list.
        Completable updateCompletable = updates.size() > 0 ? mStore.update(updates) : Completable.complete();
        Completable deleteCompletable = deletes.size() > 0 ? mStore.delete(deletes) : Completable.complete();

        return Completable.concatArray(
                updateCompletable,
                deleteCompletable);
    }

    // Wraps one path and value as a single entry; a null json deletes the stored value.
    public Completable cacheJSON(APIPath path, JsonElement json) {
        return cacheJSON(Lists.newArrayList(new APIStoreEntry(path, json)));
    }

    // Turns the entries into dispatch events in input order, with null JSON becoming a delete
    // event. All events are dispatched in one call.
    public Completable publishJSON(List<APIStoreEntry> jsonEntries) {
        List<APIDispatchEvent> events = new ArrayList<>();

        for (APIStoreEntry entry : jsonEntries) {
            JsonElement json = entry.getJSON();

            if (json == null) {
                APIPath path = entry.getPath();

                events.add(APIDispatchEvent.delete(path));
            } else {
                APIPath path = entry.getPath();

                events.add(APIDispatchEvent.value(path, json));
            }
        }

        return mDispatcher.dispatch(events);
    }

    // Wraps one path and value as a single entry; a null json dispatches a delete.
    public Completable publishJSON(APIPath path, JsonElement json) {
        return publishJSON(Lists.newArrayList(new APIStoreEntry(path, json)));
    }

    // Removes the stored JSON first, then tells observers. If the store delete fails, the dispatch
    // does not happen.
    public Completable deleteJSON(APIPath path) {
        return Completable.concatArray(
                mStore.delete(path),
                mDispatcher.dispatch(APIDispatchEvent.delete(path)));
    }

    /**
     * Removes the value at the specified path from storage and publishes its deletion when the
     * given error is a {@link NotFoundException}.
     *
     * @return a {@code Completable} that completes once the value at {@code path} has been deleted,
     * or right away if {@code e} is not a {@link NotFoundException}
     */
    public Completable handleNotFoundError(Throwable e, APIPath path) {
        boolean isNotFoundError = e instanceof NotFoundException;

        if (!isNotFoundError) {
            return Completable.complete();
        }

        return Completable.concatArray(
                mStore.delete(path),
                mDispatcher.dispatch(APIDispatchEvent.delete(path)));
    }

    // Objects

    public Observable<JsonElement> readObjectTruthJSON(APIPath path, Optional<Integer> timeout) {
        // Reads truth for one object. Server results are cached and published before they are
        // emitted, while storage results pass straight through.
        return readTruthJSON(path, timeout)

                /* We delete truth and update paths if a 404 was returned when we tried to request
                 * the JSON from the Tablo. We should continue to let the error propagate downstream
                 * afterward. */
                .onErrorResumeNext(e -> handleNotFoundError(e, path)
                        .andThen(Observable.<APITruthJSON>error(e)))

                /* Anything from the server is considered truth, so it is cached and published. */
                .compose(new onNextDo<>(truth -> {
                    APITruthSource source = truth.getTruthSource();

                    if (source.isServer()) {
                        return Completable.concatArray(
                                cacheJSON(path, truth.getJSON()),
                                publishJSON(path, truth.getJSON()));
                    }

                    return Completable.complete();
                }))
                .concatMap(truth -> {
                    APITruthSource source = truth.getTruthSource();

                    if (source.isServer()) {
                        return Completable.concatArray(
                                cacheJSON(path, truth.getJSON()),
                                publishJSON(path, truth.getJSON()))
                                .andThen(Observable.just(truth));
                    } else {
                        return Observable.just(truth);
                    }
                })
                .map(APITruthJSON::getJSON);
    }

    // Deserialization runs after the caching, so a response that fails to parse as clazz has
    // already been stored and published.
    public <T extends ObjectType> Observable<T> readObject(ObjectPath path,
                                                           Class<T> clazz,
                                                           Optional<Integer> timeout) {
        return readObjectTruthJSON(path, timeout).compose(deserializeElement(clazz));
    }

    // Reads only storage with the given status; no request is sent.
    public <T extends ObjectType> Observable<T> loadObject(ObjectPath path, APIStatus status, Class<T> clazz) {
        return loadCachedJSON(path, status)
                .map(APIStoreRead::getJson)
                .compose(deserializeElement(clazz));
    }

    // Emits only dispatched updates for this object, deserialized as clazz.
    public <T extends ObjectType> Observable<T> observeObject(ObjectPath path, Class<T> clazz) {
        return observeJSON(path)
                .compose(deserializeElement(clazz));
    }

    // Like updateResource, but the response is also written to the store under the path of the
    // deserialized object before the object is emitted.
    public <T extends ObjectType> Observable<T> updateObject(APIRequest apiRequest,
                                                             Class<T> clazz,
                                                             Optional<Integer> timeout) {
        return requestJSON(apiRequest, timeout)
                .flatMap(json -> {
                    Observable<JsonElement> jsonObservable = Observable.just(json);

                    // Two single-item streams yield exactly one pair of raw JSON and object; a
                    // parse failure fails the item before any cache or publish.
                    return Observable
                            .combineLatest(
                                    jsonObservable,
                                    jsonObservable.compose(deserializeElement(clazz)),
                                    Pair::new);
                })
                .compose(new onNextDo<>(last -> {
                    JsonElement json = last.getFirst();
                    ObjectType object = last.getSecond();

                    return Completable.concatArray(
                            cacheJSON(object.getPath(), json),
                            publishJSON(object.getPath(), json));
                }))
                .map(Pair::getSecond);
    }

    //== Object Deletes ==

    public Completable deletedObject(ObjectPath objectPath, Optional<Integer> timeout) {
        return requestData(APIRequest.DELETE(objectPath.getPath()), timeout)
                .ignoreElements()
                .concatWith(deleteJSON(objectPath));
    }

    // Uses TRUTH status, so no stale stored copy is emitted first.
    public <T extends ObjectType> Observable<T> subscribeObject(ObjectPath path, Class<T> clazz, Optional<Integer> timeout) {
        return subscribeObject(path, clazz, timeout, APIStatus.TRUTH);
    }

    // With TRUTH, the stream is truth followed by live updates. With STALE, any still-stale stored
    // copy comes first, with misses swallowed, then truth, then updates. Any other status throws
    // IllegalArgumentException at call time, not through the Observable, because the switch runs
    // while the stream is being assembled.
    public <T extends ObjectType> Observable<T> subscribeObject(ObjectPath path, Class<T> clazz, Optional<Integer> timeout, APIStatus status) {
        Observable<JsonElement> cachedStale = readStaleJSON(path)
                .onErrorComplete();

        Observable<JsonElement> truth = readObjectTruthJSON(path, timeout);
        Observable<JsonElement> source = observeJSON(path);

        Observable<JsonElement> json;

        switch (status) {
            case TRUTH:
                json = Observable.concat(truth, source);
                break;
            case STALE:
                json = Observable.concat(cachedStale, truth, source);
                break;
            default:
                throw new IllegalArgumentException("Unknown APIStatus value: " + status);
        }

        return json
                .compose(deserializeElement(clazz));
    }

    // == Collections ==

    public Observable<JsonElement> readCollectionJSON(APIPath path, Optional<Integer> timeout) {
        // Uses the same storage-then-server truth read as objects and caches and publishes only
        // server data. It has no NotFoundException handling, so a 404 for a collection leaves
        // storage unchanged.
        return readTruthJSON(path, timeout)
                .compose(new onNextDo<>(truth -> {
                    APITruthSource source = truth.getTruthSource();

                    if (source.isServer()) {
                        return Completable.concatArray(
                                cacheJSON(path, truth.getJSON()),
                                publishJSON(path, truth.getJSON()));
                    } else {
                        return Completable.complete();
                    }
                }))
                .map(APITruthJSON::getJSON);
    }

    // Reads only storage with the given status and unwraps the JSON.
    public Observable<JsonElement> loadCollectionJSON(APIPath path, APIStatus status) {
        return loadCachedJSON(path, status)
                .map(APIStoreRead::getJson);
    }

    // Each collection filled from storage is emitted as is, then followed by the batch fulfiller's
    // emissions for it. concatMap keeps storage results and their batch results in order.
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(C fulfillable,
                                                                                                  Class<T> clazz,
                                                                                                  APIStatus status) {
        APIStorageFulfiller<T, C> storageFulfiller = new APIStorageFulfiller<>(this, clazz);
        APIBatchFulfiller<T, C> batchFulfiller = new APIBatchFulfiller<>(this, clazz);

        return storageFulfiller.fulfill(fulfillable, status)
                // Emit the collection fulfilled from storage, then fulfill it with batch requests.
                .concatMap(loaded -> Observable.concat(
                        Observable.just(loaded),
                        batchFulfiller.fulfill(loaded)));
    }

    /**
     * Reads the specified paths, first from storage with the given status and then from the API.
     */
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> readFulfilledCollection(List<ObjectPath> paths,
                                                                                                  Class<T> clazz,
                                                                                                  APIStatus status) {
        // Deferred so a new list wrapper is built for each subscription. The cast to C is
        // unchecked: if C is not FulfilledList<T> or a supertype of it, the ClassCastException
        // appears where the caller uses the value.
        return Observable
                .defer(() -> {
                    APIObjectList list = new APIObjectList(paths);
                    FulfilledList<T> unfulfilled = new FulfilledList<>(list, clazz);

                    return readFulfilledCollection((C) unfulfilled, clazz, status);
                });
    }

    @SuppressWarnings("unused")
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(C fulfillable,
                                                                                                  Class<T> clazz,
                                                                                                  APIStatus status) {
        // Storage only; no batch request is made, so paths missing from storage stay unfulfilled.
        APIStorageFulfiller<T, C> storageFulfiller = new APIStorageFulfiller<>(this, clazz);

        return storageFulfiller.fulfill(fulfillable, status);
    }

    /**
     * Loads the specified paths from cache with the specified status. This looks up all paths
     * including those that did not exist in cache.
     */
    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> loadFulfilledCollection(List<ObjectPath> paths,
                                                                                                  Class<T> clazz,
                                                                                                  APIStatus status) {
        // Deferred so each subscription gets its own wrapper. The cast to C is unchecked in the
        // same way as in readFulfilledCollection.
        return Observable
                .defer(() -> {
                    APIObjectList list = new APIObjectList(paths);
                    FulfilledList<T> unfulfilled = new FulfilledList<>(list, clazz);

                    return loadFulfilledCollection((C) unfulfilled, clazz, status);
                });
    }

    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> subscribeFulfilledCollection(C fulfillable,
                                                                                                       Class<T> clazz) {
        // Reads with TRUTH status, then hands the collection to observeFulfilledCollection through
        // concatWithLast, so later dispatched updates apply on top of it.
        return readFulfilledCollection(fulfillable, clazz, APIStatus.TRUTH)
                .compose(new concatWithLast<>(partial -> observeFulfilledCollection(partial, clazz)));
    }

    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> subscribeFulfilledCollection(List<ObjectPath> paths,
                                                                                                       Class<T> clazz) {
        // Deferred and cast the same way as the other list-based overloads.
        return Observable
                .defer(() -> {
                    APIObjectList list = new APIObjectList(paths);
                    FulfilledList<T> unfulfilled = new FulfilledList<>(list, clazz);

                    return subscribeFulfilledCollection((C) unfulfilled, clazz);
                });
    }

    public <T extends ObjectType, C extends Fulfillable<T>> Observable<C> observeFulfilledCollection(C fulfillable,
                                                                                                     Class<T> clazz) {
        // Registers every path in the collection without initial values, so only new dispatches
        // arrive. Each update map is wrapped as LOADED and applied to the running collection by
        // scan. For example, with paths a, b and c, a dispatch for b yields one emission with b
        // replaced.
        return observeBatchObjects(fulfillable.getAllPaths(), clazz, false)
                .scan(fulfillable, (collection, updates) -> {
                    Map<ObjectPath, Fulfilled<T>> wrappedUpdates = new HashMap<>();
                    for (Map.Entry<ObjectPath, T> entry : updates.entrySet()) {
                        Fulfilled<T> wrapped = new Fulfilled<>(entry.getValue(), Fulfilled.State.LOADED);
                        wrappedUpdates.put(wrapped.getPath(), wrapped);
                    }

                    return (C) collection.applyUpdates(wrappedUpdates);
                })
                .skip(1); // skip the originally given collection, only include updates
    }

    // Goes to the server only when storage has no TRUTH entry for the path, since it reads through
    // readCollectionJSON.
    public Completable refreshCollection(CollectionPath collectionPath) {
        return readCollectionJSON(collectionPath, Optional.absent())
                .ignoreElements();
    }

    //== Lists ==

    public <T extends ObjectType> Observable<FulfilledList<T>> readList(ListPath listPath,
                                                                        Class<T> clazz,
                                                                        Optional<Integer> timeout) {
        // takeLast(1) keeps only the final collection after storage and batch fulfillment, so the
        // caller receives one result.
        return readObjectList(listPath, timeout)
                .flatMap(list -> readFulfilledCollection(new FulfilledList<>(list, clazz), clazz, APIStatus.TRUTH))
                .takeLast(1);
    }

    @SuppressWarnings("unused")
    public <T extends ObjectType> Observable<FulfilledList<T>> loadList(ListPath listPath, APIStatus status, Class<T> clazz) {
        // Reads the list and its objects from storage only; no request is sent.
        return loadObjectList(listPath, status)
                .flatMap(list -> loadFulfilledCollection(new FulfilledList<>(list, clazz), clazz, APIStatus.TRUTH));
    }

    public <T extends ObjectType> Observable<FulfilledList<T>> subscribeList(ListPath listPath,
                                                                             Class<T> clazz,
                                                                             Optional<Integer> timeout,
                                                                             APIStatus status) {
        // distinctUntilChanged stops an equal list, such as a stale copy followed by identical
        // truth, from restarting fulfillment. switchMap drops the previous list's fulfillment when
        // the list really changes.
        return subscribeObjectList(listPath, timeout, status)
                .distinctUntilChanged()
                .switchMap(list -> subscribeFulfilledCollection(new FulfilledList<>(list, clazz), clazz));
    }

    public <T extends ObjectType> Observable<FulfilledList<T>> subscribeList(ListPath listPath,
                                                                             Class<T> clazz,
                                                                             Optional<Integer> timeout) {
        // Uses TRUTH status, so no stale stored list is emitted first.
        return subscribeList(listPath, clazz, timeout, APIStatus.TRUTH);
    }

    // Entity

    public <T extends Entity> Observable<EntityList<T>> readEntityList(ListPath listPath,
                                                                       Class<T> clazz,
                                                                       Optional<Integer> timeout) {
        // Entities are decoded straight from the list JSON, with no per-item fulfillment or batch
        // request.
        return readCollectionJSON(listPath, timeout)
                .map(json -> EntityList.decode(listPath, json, clazz));
    }

    // Decodes the list from storage with the given status; no request is sent.
    public <T extends Entity> Observable<EntityList<T>> loadEntityList(ListPath listPath, Class<T> clazz, APIStatus status) {
        return loadCollectionJSON(listPath, status)
                .map(json -> EntityList.decode(listPath, json, clazz));
    }

    @SuppressWarnings("unused")
    public <T extends Entity> Observable<EntityList<T>> subscribeEntityList(ListPath listPath,
                                                                            Class<T> clazz,
                                                                            Optional<Integer> timeout) {

        // Emits the stored TRUTH copy first, ignoring storage errors, then the truth read, then
        // dispatched updates. Each value is decoded as a whole list.
        Observable<JsonElement> cached = loadCollectionJSON(listPath, APIStatus.TRUTH)
                .onErrorComplete();
        Observable<JsonElement> truth = readCollectionJSON(listPath, timeout);
        Observable<JsonElement> observed = observeJSON(listPath);
        Observable<JsonElement> json = Observable.concat(cached, truth, observed);

        return json
                .map(jsonElement -> EntityList.decode(listPath, jsonElement, clazz));
    }

    // APIObject

    public Observable<APIObjectList> readObjectList(ListPath listPath, Optional<Integer> timeout) {
        // Decodes only the list of paths; the objects themselves are not read.
        return readCollectionJSON(listPath, timeout)
                .map(jsonElement -> APIObjectList.decode(listPath, jsonElement));
    }

    // Reads the list of paths from storage with the given status; no request is sent.
    public Observable<APIObjectList> loadObjectList(ListPath listPath, APIStatus status) {
        return loadCollectionJSON(listPath, status)
                .map(jsonElement -> APIObjectList.decode(listPath, jsonElement));
    }

    @SuppressWarnings("unused")
    public Observable<APIObjectList> observeObjectList(ListPath listPath) {
        // Emits only dispatched updates for the list, each decoded as a list of paths.
        return observeJSON(listPath)
                .map(jsonElement -> APIObjectList.decode(listPath, jsonElement));
    }

    // Same ordering as subscribeObject. Here an unknown status throws IllegalStateException at
    // call time.
    public Observable<APIObjectList> subscribeObjectList(ListPath listPath, Optional<Integer> timeout, APIStatus status) {
        Observable<JsonElement> cachedStale = readStaleJSON(listPath)
                .onErrorComplete();

        Observable<JsonElement> truth = readCollectionJSON(listPath, timeout);
        Observable<JsonElement> source = observeJSON(listPath);
        Observable<JsonElement> json;

        switch (status) {
            case STALE:
                json = Observable.concat(cachedStale, truth, source);
                break;
            case TRUTH:
                json = Observable.concat(truth, source);
                break;
            default:
                throw new IllegalStateException("Unknown APIStatus value: " + status);
        }

        return json
                .map(jsonElement -> APIObjectList.decode(listPath, jsonElement));
    }

    // == Sectioned Object Lists ==

    // Read

    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> readSectionedListUsingSyncTransform(SectionedListPath sectionedListPath,
                                                                                                                                                                               KeyType<APIKey> keyType,
                                                                                                                                                                               Class<T> objectClass,
                                                                                                                                                                               Optional<Integer> timeout,
                                                                                                                                                                               Function<APIKey, SectionKey> transform) {
        // Each section key is mapped synchronously to a caller-chosen type, then the objects
        // inside the sections are fulfilled by doReadSectionedList.
        return doReadSectionedList(sectionedListPath, keyType, objectClass, timeout, fulfillSectionsUsingFunction(transform));
    }

    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> readSectionedListUsingAsyncTransform(SectionedListPath sectionedListPath, KeyType<APIKey> keyType, Class<T> objectClass, Optional<Integer> timeout,
                                                                                                                                                                                 Function<APIKey, Observable<SectionKey>> transform) {
        // Each section key is mapped through an Observable, and the results are reordered to match
        // the sections before items are fulfilled.
        return doReadSectionedList(sectionedListPath, keyType, objectClass, timeout, fulfillSectionsUsingObservable(transform));
    }

    @SuppressWarnings({"unused", "unchecked"})
    public <SectionKey extends ObjectType, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> readSectionedList(SectionedListPath sectionedListPath,
                                                                                                                                     Class<SectionKey> sectionKeyClass,
                                                                                                                                     Class<T> objectClass,
                                                                                                                                     Optional<Integer> timeout) {
        // With object-path keys, the section header objects are fetched as a batch with TRUTH
        // status before the items are fulfilled.
        BiFunction<APISectionedObjectList<ObjectPathAPISectionKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>
                fulfiller = fulfillSectionsWithTruthObjects(sectionKeyClass);

        return doReadSectionedList(sectionedListPath, OBJECT_PATH, objectClass, timeout, fulfiller);
    }

    // Decodes only the section structure; no object inside it is fetched.
    public <APIKey extends APISectionKey> Observable<APISectionedObjectList<APIKey>> readSectionedObjectList(SectionedListPath sectionedListPath,
                                                                                                             KeyType<APIKey> keyType,
                                                                                                             Optional<Integer> timeout) {
        return readCollectionJSON(sectionedListPath, timeout)
                .map(json -> APISectionedObjectList.deserialize(sectionedListPath, keyType, json));
    }

    // Load

    public <APIKey extends APISectionKey> Observable<APISectionedObjectList<APIKey>> loadSectionedObjectList(SectionedListPath sectionedListPath,
                                                                                                             APIStatus status,
                                                                                                             KeyType<APIKey> keyType) {
        // Decodes the section structure from storage with the given status; no request is sent.
        return loadCollectionJSON(sectionedListPath, status)
                .map(json -> APISectionedObjectList.deserialize(sectionedListPath, keyType, json));
    }

    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> loadSectionedListUsingSyncTransform(
            SectionedListPath sectionedListPath,
            APIStatus status,
            KeyType<APIKey> keyType,
            Class<T> objectClass,
            Function<APIKey, SectionKey> transform) {
        // Storage-only counterpart of readSectionedListUsingSyncTransform.
        return doLoadSectionedList(sectionedListPath, status, keyType, objectClass, fulfillSectionsUsingFunction(transform));
    }

    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> loadSectionedListUsingAsyncTransform(
            SectionedListPath sectionedListPath,
            APIStatus status,
            KeyType<APIKey> keyType,
            Class<T> objectClass,
            Function<APIKey, Observable<SectionKey>> transform) {
        // Storage-only counterpart of readSectionedListUsingAsyncTransform.
        return doLoadSectionedList(sectionedListPath, status, keyType, objectClass, fulfillSectionsUsingObservable(transform));
    }

    @SuppressWarnings({"unused", "unchecked"})
    public <SectionKey extends ObjectType, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> loadSectionedList(SectionedListPath sectionedListPath,
                                                                                                                                      APIStatus status,
                                                                                                                                      Class<SectionKey> sectionKeyClass,
                                                                                                                                      Class<T> objectClass) {
        // Storage-only list of sections whose header objects are fetched with TRUTH status, as in
        // readSectionedList.
        BiFunction<APISectionedObjectList<ObjectPathAPISectionKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>
                fulfiller = fulfillSectionsWithTruthObjects(sectionKeyClass);

        return doLoadSectionedList(sectionedListPath, status, OBJECT_PATH, objectClass, fulfiller);
    }

    // Subscribe

    @SuppressWarnings("ConstantConditions")
    public <APIKey extends APISectionKey> Observable<APISectionedObjectList<APIKey>> subscribeSectionedObjectList(SectionedListPath sectionedListPath,
                                                                                                                  KeyType<APIKey> keyType,
                                                                                                                  Optional<Integer> timeout) {
        // Uses TRUTH status, so no stale stored copy is emitted first.
        return subscribeSectionedObjectList(sectionedListPath, keyType, timeout, APIStatus.TRUTH);
    }

    @SuppressWarnings("ConstantConditions")
    public <APIKey extends APISectionKey> Observable<APISectionedObjectList<APIKey>> subscribeSectionedObjectList(SectionedListPath sectionedListPath,
                                                                                                                  KeyType<APIKey> keyType,
                                                                                                                  Optional<Integer> timeout,
                                                                                                                  APIStatus status) {
        // Uses the same stale, truth and update ordering as subscribeObjectList, decoded with the
        // given key type.
        Observable<JsonElement> cachedStale = readStaleJSON(sectionedListPath)
                .onErrorComplete();

        Observable<JsonElement> truth = readCollectionJSON(sectionedListPath, timeout);
        Observable<JsonElement> source = observeJSON(sectionedListPath);

        Observable<JsonElement> json;

        switch (status) {
            case STALE:
                json = Observable.concat(cachedStale, truth, source);
                break;
            case TRUTH:
                json = Observable.concat(truth, source);
                break;
            default:
                throw new IllegalStateException("Unknown APIStatus value: " + status);
        }

        return json
                .map(jsonElement -> APISectionedObjectList.deserialize(sectionedListPath, keyType, jsonElement));
    }

    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> subscribeSectionedListUsingSyncTransform(
            SectionedListPath sectionedListPath,
            KeyType<APIKey> keyType,
            Class<T> objectClass,
            Optional<Integer> timeout,
            Function<APIKey, SectionKey> transform) {
        // Long-lived version of the sync transform read: each new section structure restarts key
        // mapping and item subscription.
        return doSubscribeSectionedList(sectionedListPath, keyType, objectClass, timeout, fulfillSectionsUsingFunction(transform));
    }

    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> subscribeSectionedListUsingAsyncTransform(
            SectionedListPath sectionedListPath,
            KeyType<APIKey> keyType,
            Class<T> objectClass,
            Optional<Integer> timeout,
            Function<APIKey, Observable<SectionKey>> transform) {
        // Long-lived version of the async transform read.
        return doSubscribeSectionedList(sectionedListPath, keyType, objectClass, timeout, fulfillSectionsUsingObservable(transform));
    }

    @SuppressWarnings("unused")
    public <SectionKey extends ObjectType, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>> subscribeSectionedList(SectionedListPath sectionedListPath,
                                                                                                                                         Class<SectionKey> sectionKeyClass,
                                                                                                                                         Class<T> objectClass,
                                                                                                                                         Optional<Integer> timeout) {
        // Section headers are fulfilled once, then dispatched updates to the list's items are
        // followed through observeFulfilledCollection.
        return doSubscribeSectionedList(sectionedListPath, OBJECT_PATH, objectClass, timeout,
                subscribeFulfilledSectionsWithBatchObjects(sectionKeyClass));
    }

    // Batch

    public Observable<Map<ObjectPath, Optional<JsonElement>>> readBatchObjectJSON(List<ObjectPath> paths,
                                                                                  Optional<Integer> timeout) {
        // Sends one batch request for all paths. The response is split per path, null values
        // become absent, and the result is checked against the requested paths. For example, a
        // batch for a and b where b is null stores a, deletes b, and dispatches a value for a and
        // a delete for b.
        return requestJSON(APIBatchRequest.ofObjects(paths), timeout)
                .map(APIBatch.decompose)
                .map(APIBatch.optionalizeNulls)
                // Validate that the result accounts for the requested paths.
                .map(APIBatch.validateCompleteness(paths))
                .compose(new onNextDo<>(pathJSONs -> {
                    List<APIStoreEntry> entries = new ArrayList<>();

                    for (Map.Entry<ObjectPath, Optional<JsonElement>> entry : pathJSONs.entrySet()) {
                        // A null JSON in APIStoreEntry is the deletion marker that cacheJSON and
                        // publishJSON both act on.
                        JsonElement json = null;
                        if (entry.getValue().isPresent()) {
                            json = entry.getValue().get();
                        }

                        entries.add(new APIStoreEntry(entry.getKey(), json));
                    }

                    return Completable.concatArray(
                            cacheJSON(entries),
                            publishJSON(entries));
                }));
    }

    public <T extends ObjectType> Observable<Map<ObjectPath, Fulfilled<T>>> readBatchObjects(List<ObjectPath> paths,
                                                                                             Class<T> clazz,
                                                                                             Optional<Integer> timeout) {
        // Decoding runs on the parser scheduler, and results are delivered on the post-parser
        // scheduler. This keeps parsing off the thread that delivered the response.
        return readBatchObjectJSON(paths, timeout)
                .observeOn(sParserScheduler)
                .map(APIBatch.decodeFulfilledObjects(clazz))
                .observeOn(sPostParserScheduler);
    }

    // Same as the timeout overload, with no timeout.
    public <T extends ObjectType> Observable<Map<ObjectPath, Fulfilled<T>>> readBatchObjects(List<ObjectPath> paths, Class<T> clazz) {
        return readBatchObjectJSON(paths, Optional.absent())
                .observeOn(sParserScheduler)
                .map(APIBatch.decodeFulfilledObjects(clazz))
                .observeOn(sPostParserScheduler);
    }

    public <T extends ObjectType> Observable<Map<ObjectPath, T>> observeBatchObjects(List<ObjectPath> paths,
                                                                                     Class<T> clazz,
                                                                                     boolean emitInitialValues) {
        // Each dispatcher emission is decoded into a list of objects and re-keyed by each object's
        // own path. If two decoded objects share a path, the later one in the list wins.
        return mDispatcher.register(paths, emitInitialValues)
                .observeOn(sParserScheduler)
                .map(APIBatch.decodeObjectList(clazz))
                .map(objects -> {
                    Map<ObjectPath, T> map = new HashMap<>();
                    for (T object : objects) {
                        map.put(object.getPath(), object);
                    }

                    return map;
                })
                .observeOn(sPostParserScheduler);
    }

    // Emits nothing. doRefreshPaths uses it for every chunk of two or more object paths.
    public Completable refreshBatchObjects(List<ObjectPath> paths, Optional<Integer> timeout) {
        return readBatchObjectJSON(paths, timeout).ignoreElements();
    }

    // Applies transform to every section key in order inside Observable.create, so the work runs
    // on subscription. The first exception aborts the loop and becomes onError. A disposed emitter
    // receives no signal. The resolved keys line up one-to-one with the sections.
    private <APIKey extends APISectionKey, SectionKey, T extends ObjectType> BiFunction<APISectionedObjectList<APIKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>
    fulfillSectionsUsingFunction(Function<APIKey, SectionKey> transform) {
        return (sectionedList, objectClass) -> Observable.create(e -> {
            List<SectionKey> resolvedSections = new ArrayList<>();

            try {
                for (APIObjectListSection<APIKey> section : sectionedList.getSections()) {
                    SectionKey sectionKey = transform.apply(section.getKey());

                    resolvedSections.add(sectionKey);
                }

                if (!e.isDisposed()) {
                    e.onNext(new FulfilledSectionedList<>(sectionedList, resolvedSections, objectClass));
                    e.onComplete();
                }
            } catch (Exception ex) {
                if (!e.isDisposed()) {
                    e.onError(ex);
                }
            }
        });
    }

    // Each key is tagged with its section index before the asynchronous transforms run under
    // flatMap, which can finish out of order. Each value a transform emits becomes one entry, so a
    // transform that emits nothing or several values changes the key count.
    private <APIKey extends APISectionKey, SectionKey, T extends ObjectType> BiFunction<APISectionedObjectList<APIKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>
    fulfillSectionsUsingObservable(Function<APIKey, Observable<SectionKey>> transform) {
        return (sectionedList, objectClass) -> {
            List<APIKey> keys = new ArrayList<>();

            for (APIObjectListSection<APIKey> section : sectionedList.getSections()) {
                keys.add(section.getKey());
            }

            Observable<APIKey> keysObservable = Observable.fromIterable(keys);

            // zip pairs index i with the i-th key. Both streams have one item per section, so no
            // key is dropped.
            return Observable.zip(
                    Observable.range(0, sectionedList.getSections().size()),
                    keysObservable,
                    Pair::new)
                    .flatMap(pair -> transform.apply(pair.getSecond()).map(key -> new Pair<>(pair.getFirst(), key)))
                    .toSortedList((o1, o2) -> Integer.compare(o1.getFirst(), o2.getFirst())) // restore the section order
                    .toObservable()
                    .map(resolvedSections -> {
                        List<SectionKey> keysOnly = new ArrayList<>();
                        for (Pair<Integer, SectionKey> pair : resolvedSections) {
                            keysOnly.add(pair.getSecond());
                        }

                        return new FulfilledSectionedList<>(sectionedList, keysOnly, objectClass);
                    });
        };
    }

    // Collects each section's key path, fulfills those header objects from storage and then from
    // batch requests, and keeps only emissions with no pending paths.
    private <SectionKey extends ObjectType, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>>
    fulfillSectionsWithBatchObjects(APISectionedObjectList<ObjectPathAPISectionKey> sectionedList, Class<SectionKey> sectionClass, Class<T> objectClass, APIStatus status) {
        return Observable.fromIterable(sectionedList.getSections())
                .map(section -> section.getKey().getValue())
                .toList()
                .toObservable()
                .map(objectPaths -> FulfilledList.createWithPaths(objectPaths, sectionClass))
                .flatMap(unfulfilledSections -> readFulfilledCollection(unfulfilledSections, sectionClass, status))
                .filter(FulfilledList::hasNoPendingPaths)
                .map(collection -> {
                    List<SectionKey> sections = new ArrayList<>();

                    for (Fulfilled<SectionKey> object : collection) {
                        // A section key that is neither loaded nor stale is logged and skipped, so
                        // the resolved list can be shorter than the number of sections.
                        if (!object.isLoaded() && !object.isStale()) {
                            Timber.e("!! Missing section key object " + object.getPath() + " for section fulfillment. !!");
                            continue;
                        }

                        sections.add(object.getObject());
                    }

                    return new FulfilledSectionedList<SectionKey, T>(sectionedList, sections, objectClass);
                });
    }

    // Keeps only the last fulfillment with no pending paths, so read and load callers get a single
    // result.
    private <SectionKey extends ObjectType, T extends ObjectType> BiFunction<APISectionedObjectList<ObjectPathAPISectionKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>
    fulfillSectionsWithTruthObjects(Class<SectionKey> sectionClass) {
        return new BiFunction<APISectionedObjectList<ObjectPathAPISectionKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>() {
            @Override
            public Observable<FulfilledSectionedList<SectionKey, T>> apply(APISectionedObjectList<ObjectPathAPISectionKey> sectionedList, Class<T> objectClass) {
                return fulfillSectionsWithBatchObjects(sectionedList, sectionClass, objectClass, APIStatus.TRUTH).takeLast(1);
            }
        };
    }

    private <SectionKey extends ObjectType, T extends ObjectType> BiFunction<APISectionedObjectList<ObjectPathAPISectionKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>
    readFulfilledSectionsWithBatchObjects(Class<SectionKey> sectionClass) {
        return new BiFunction<APISectionedObjectList<ObjectPathAPISectionKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>() {
            @Override
            public Observable<FulfilledSectionedList<SectionKey, T>> apply(APISectionedObjectList<ObjectPathAPISectionKey> sectionedList, Class<T> objectClass) {
                return fulfillSectionsWithBatchObjects(sectionedList, sectionClass, objectClass, APIStatus.TRUTH).takeLast(1);
            }
        };
    }

    // After the final header fulfillment, follows dispatched updates to the items of the sectioned
    // list through observeFulfilledCollection with objectClass.
    private <SectionKey extends ObjectType, T extends ObjectType> BiFunction<APISectionedObjectList<ObjectPathAPISectionKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>>
    subscribeFulfilledSectionsWithBatchObjects(Class<SectionKey> sectionClass) {
        return (sectionedList, objectClass) -> {
            return fulfillSectionsWithBatchObjects(sectionedList, sectionClass, objectClass, APIStatus.TRUTH)
                    .takeLast(1)
                    .compose(new concatWithLast<>(fulfilled -> observeFulfilledCollection(fulfilled, objectClass)));
        };
    }

    // Works in three stages: decode the section structure, resolve section keys with the given
    // resolver, then fulfill the items with TRUTH status. switchMap discards an earlier stage when
    // a newer value arrives, and takeLast(1) returns only the final fulfilled result.
    public <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>>
    doReadSectionedList(SectionedListPath sectionedListPath,
                        KeyType<APIKey> keyType,
                        Class<T> objectClass,
                        Optional<Integer> timeout,
                        BiFunction<APISectionedObjectList<APIKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>> resolver) {
        return readSectionedObjectList(sectionedListPath, keyType, timeout)
                .switchMap(jsonSectionedList -> resolver.apply(jsonSectionedList, objectClass))
                .switchMap(partialSectionedList -> readFulfilledCollection(partialSectionedList, objectClass, APIStatus.TRUTH))
                .takeLast(1);
    }

    // Storage-only pipeline. distinctUntilChanged skips resolving again for an equal section
    // structure, and items are loaded with the same status as the list.
    private <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>>
    doLoadSectionedList(SectionedListPath sectionedListPath,
                        APIStatus status,
                        KeyType<APIKey> keyType,
                        Class<T> objectClass,
                        BiFunction<APISectionedObjectList<APIKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>> resolver) {
        return loadSectionedObjectList(sectionedListPath, status, keyType)
                .distinctUntilChanged()
                .switchMap(sectionedList -> resolver.apply(sectionedList, objectClass))
                .switchMap(partialSectionedList -> loadFulfilledCollection(partialSectionedList, objectClass, status));
    }

    // Long-lived pipeline. Each distinct section structure cancels the previous resolution and
    // item subscription through switchMap.
    private <APIKey extends APISectionKey, SectionKey, T extends ObjectType> Observable<FulfilledSectionedList<SectionKey, T>>
    doSubscribeSectionedList(SectionedListPath sectionedListPath,
                             KeyType<APIKey> keyType,
                             Class<T> objectClass,
                             Optional<Integer> timeout,
                             BiFunction<APISectionedObjectList<APIKey>, Class<T>, Observable<FulfilledSectionedList<SectionKey, T>>> resolver) {
        return subscribeSectionedObjectList(sectionedListPath, keyType, timeout)
                .distinctUntilChanged()
                .switchMap(sectionedList -> resolver.apply(sectionedList, objectClass))
                .switchMap(partialSectionedList -> subscribeFulfilledCollection(partialSectionedList, objectClass));
    }

    // Starts four independent subscriptions on notifier streams and returns them as one
    // disposable, so close() can stop them all together.
    private Disposable setupNotificationProcessing() {
        CompositeDisposable mEventsDisposable = new CompositeDisposable();

        // A refresh-all event marks every path on the client, invalidates the whole store, then
        // refreshes every registered path. concatMapCompletable handles events one at a time, so
        // overlapping refresh-all events run in sequence.
        Disposable invalidateAll = mNotifier.getRefreshAllEvents()
                .concatMapCompletable(message -> Completable.concatArray(
                        mClient.setAllPathsNeedRefresh(),
                        invalidateAll(),
                        refreshAll()))
                .compose(new logCompletable("APIMediator.setupNotificationProcessing.refreshAll"))
                .subscribeWith(new defaultSafeDisposableCompletableObserver());

        // Resource refresh events are buffered into lists under control of the client's busy
        // signal. Empty lists and duplicates are removed. No store invalidation is done here,
        // because refreshResource requests the server directly rather than reading storage.
        Disposable invalidatePaths = mNotifier.getRefreshedResourcesEvents()
                .compose(new bufferWhen<>(mClient.isBusy()))
                .filter(pathsList -> !pathsList.isEmpty())
                .compose(new removeDuplicatesFromList<>())
                .compose(new onNextDo<>(mClient::setPathsNeedRefresh))
                .compose(new onNextDo<>(this::refreshPaths))
                .ignoreElements()
                .compose(new logCompletable("APIMediator.setupNotificationProcessing.refreshedResources"))
                .subscribeWith(new defaultSafeDisposableCompletableObserver());

        // Object and collection events are merged and buffered the same way. Invalidation runs
        // before the refresh because these refreshes read storage first through readTruthJSON.
        // retry resubscribes after any error, so one failure does not end processing.
        Disposable refreshPaths = Observable.merge(
                mNotifier.getRefreshedObjectsEvents(),
                mNotifier.getRefreshedCollectionsEvents())
                .compose(new bufferWhen<>(mClient.isBusy()))
                .filter(pathsList -> !pathsList.isEmpty())
                .compose(new removeDuplicatesFromList<>())
                .compose(new onNextDo<>(mClient::setPathsNeedRefresh))
                .compose(new onNextDo<>(paths -> Completable.concatArray(
                        invalidatePaths(paths),
                        refreshPaths(paths))))
                .retry()
                .ignoreElements()
                .compose(new logCompletable("APIMediator.setupNotificationProcessing.refreshedObjectsAndCollections"))
                .subscribeWith(new defaultSafeDisposableCompletableObserver());

        // Each deleted-objects event first marks the paths as deleted on the client by their
        // string form, then removes them from the store and dispatches deletions. retry keeps the
        // stream alive after an error.
        Disposable deletePaths = mNotifier.getDeletedObjectsEvents()
                .compose(new onNextDo<>(objectPaths -> {
                    List<String> paths = Lists.newArrayList();
                    for (ObjectPath objectPath : objectPaths) {
                        paths.add(objectPath.getPath());
                    }

                    return Completable.concatArray(
                            mClient.setPathsDeleted(paths),
                            deleteObjects(objectPaths));
                }))
                .retry()
                .ignoreElements()
                .compose(new logCompletable("APIMediator.setupNotificationProcessing.deletedObjects"))
                .subscribeWith(new defaultSafeDisposableCompletableObserver());

        mEventsDisposable.add(invalidateAll);
        mEventsDisposable.add(invalidatePaths);
        mEventsDisposable.add(refreshPaths);
        mEventsDisposable.add(deletePaths);

        return mEventsDisposable;
    }

    // Deferred so the debug log appears when the invalidation actually runs.
    private Completable invalidateAll() {
        return Completable.defer(() -> {
            Timber.d("Invalidating every path from the cache.");

            return mStore.invalidateAll();
        });
    }

    // Deferred so the log and the store call happen on subscription; the strings are passed to the
    // store unchanged.
    private Completable invalidatePaths(List<String> pathsToRefresh) {
        return Completable.defer(() -> {
            Timber.d("Invalidating " + pathsToRefresh.size() + " path(s) from the cache.");

            return mStore.invalidatePaths(pathsToRefresh);
        });
    }

    // Converts every registered path to the normalized string that refreshPaths matches on, so
    // each registered path passes its filter.
    private Completable refreshAll() {
        return mDispatcher.getAllPaths()
                .flatMapCompletable(allRegisteredPaths -> {
                    // Refresh every registered path by its normalized path string.
                    List<String> pathStrings = new ArrayList<>();

                    for (APIPath path : allRegisteredPaths) {
                        pathStrings.add(path.getNormalized().getPathComponent());
                    }

                    return refreshPaths(pathStrings);
                });
    }

    // Refreshes only paths that currently have dispatcher registrations. A notified path that
    // nobody observes is skipped. For example, notified /a and /b with only /a registered
    // refreshes /a alone. Matching compares normalized path components, and object paths are
    // refreshed before the rest.
    private Completable refreshPaths(List<String> paths) {
        // Filter dispatched paths against refreshed ones
        return mDispatcher.getAllPaths()
                .map(allRegisteredPaths -> {
                    Set<APIPath> filtered = new HashSet<>();

                    Set<String> pathsToRefresh = new HashSet<>(paths);

                    for (APIPath path : allRegisteredPaths) {
                        if (pathsToRefresh.contains(path.getNormalized().getPathComponent())) {
                            filtered.add(path);
                        }
                    }

                    return filtered;
                })
                .map(APIPathGroups::new)
                // Refresh object paths first, in batches, then the other paths
                .concatMapCompletable(pathGroups -> Completable.concatArray(
                        refreshVerifiedObjectPaths(pathGroups.getObjectPaths()),
                        refreshVerifiedPaths(pathGroups.getOtherPaths())));
    }

    // Refreshes run concurrently through flatMapCompletable. onErrorComplete swallows the first
    // error, which also ends any refreshes still running in this group.
    private Completable refreshVerifiedPaths(Set<APIPath> paths) {
        return Completable.defer(() -> {
            if (paths.size() > 0) {
                Timber.d("Refreshing " + paths.size() + " non-object path(s): " + paths);
            }

            return Observable
                    .fromIterable(paths)
                    .flatMapCompletable(path -> {
                        if (path instanceof ResourcePath) {
                            return refreshResource((ResourcePath) path);
                        } else if (path instanceof CollectionPath) {
                            return refreshCollection((CollectionPath) path);
                        } else {
                            // A path that is neither a resource nor a collection is logged and
                            // skipped.
                            Timber.e("Unknown APIPath subtype: " + path);

                            return Completable.complete();
                        }
                    })
                    .onErrorComplete();
        });
    }

    // Copies the set into a new list so doRefreshPaths can take subList views of a list nothing
    // else touches.
    private Completable refreshVerifiedObjectPaths(Set<ObjectPath> paths) {
        return Completable.defer(() -> {
            if (paths.size() > 0) {
                Timber.d("Refreshing " + paths.size() + " object path(s): " + paths);
            }

            return doRefreshPaths(new ArrayList<>(paths));
        });
    }

    // Walks the list in chunks of getBatchSize(). Each chunk of two or more paths is sent as one
    // batch, ignoring errors, and the rest is handled recursively. A chunk of exactly one path
    // uses readObjectTruthJSON. For example, 21 paths with a batch size of 10 give two batches of
    // 10, then one single-object read. A batch size of zero makes the first chunk empty, which
    // completes at once.
    private Completable doRefreshPaths(List<ObjectPath> paths) {
        return Completable.defer(() -> {
            int sectionMaxIndex = Math.min(paths.size(), getBatchSize());

            // Both sublists are views of the list copied in refreshVerifiedObjectPaths, so they
            // stay valid through the recursion.
            List<ObjectPath> subList = paths.subList(/* from */ 0, sectionMaxIndex);
            List<ObjectPath> remainingList = paths.subList(sectionMaxIndex, paths.size());

            if (subList.isEmpty()) {
                return Completable.complete();
            }

            if (subList.size() == 1) {
                return readObjectTruthJSON(subList.get(0), Optional.<Integer>absent())
                        .ignoreElements()
                        .onErrorComplete();
            }

            return refreshBatchObjects(subList, Optional.<Integer>absent())
                    .onErrorComplete()
                    .concatWith(doRefreshPaths(remainingList));
        });
    }

    // Used by the deleted-objects flow. Store removal comes first, then one dispatch carries a
    // delete event for every path.
    public Completable deleteObjects(List<ObjectPath> paths) {
        Completable storageCompletable = mStore.delete(paths);

        List<APIDispatchEvent> events = new ArrayList<>();

        for (ObjectPath path : paths) {
            events.add(APIDispatchEvent.delete(path));
        }

        return Completable.concatArray(
                storageCompletable,
                mDispatcher.dispatch(events));
    }

    // Passes offline events straight through from the notifier.
    public Observable<OfflineEvent> subscribeOfflineEvents() {
        return mNotifier.getOfflineEvents();
    }

    // Only logs; releasing components depends on close().
    @Override
    protected void finalize() throws Throwable {
        Timber.d("Finalizing APIMediator");

        super.finalize();
    }

    // Returns true when the event should be logged. The whole history is cleared once more than
    // ten minutes have passed since the last new event; an equal event seen within that window is
    // suppressed. For example, the same socket error twice within ten minutes logs once.
    // Duplicates do not move the timestamp, and the five-entry LRU limit can evict an event
    // earlier.
    private boolean cacheRecentAnalyticsEvent(AnalyticsEvent event) {
        synchronized (mEventHistory) {
            int cacheResetTime = 10; // minutes

            if ((System.currentTimeMillis() - mLastEventHistoryUpdateTimeMs) > TimeUnit.MINUTES.toMillis(cacheResetTime)) {
                mEventHistory.evictAll();
            }

            AnalyticsEvent cachedEvent = mEventHistory.get(event);
            if (cachedEvent != null) {
                return false;
            }

            mEventHistory.put(event, event);
            mLastEventHistoryUpdateTimeMs = System.currentTimeMillis();

            return true;
        }
    }

    // Sends the event to analytics only when the recent history does not already hold an equal
    // one.
    private void logAnalyticsEvent(AnalyticsEvent event) {
        if (!cacheRecentAnalyticsEvent(event)) {
            return;
        }

        Analytics.getInstance().logEvent(event);
    }

    // Runs of digits in the path become :id, so /items/12 and /items/345 produce equal events and
    // are deduplicated together. Only the length of the JSON is recorded, not its content.
    public void logAnalyticsEventForJSONStructuralError(APIRequest request, APIParserException e) {
        synchronized (mEventHistory) {
            String noIdsPath = request.getPath().replaceAll("\\d+", ":id");
            AnalyticsEvent event = new JSONParseErrorEvent(e.toString(), e.getJson().length(), noIdsPath);

            logAnalyticsEvent(event);
        }
    }

    // Socket errors get the same :id path masking, so one error repeated across many ids is logged
    // once.
    public void logAnalyticsEventForRequestSocketError(APIRequest apiRequest, Throwable e) {
        synchronized (mEventHistory) {
            String noIdsPath = apiRequest.getPath().replaceAll("\\d+", ":id");
            AnalyticsEvent event = new RequestSocketErrorEvent(noIdsPath, e.toString());

            logAnalyticsEvent(event);
        }
    }

    // Uses the full path text, so, unlike the two methods above, events for different ids are not
    // merged.
    public void logAnalyticsResourceRequestFailed(ResourcePath path, Throwable e) {
        synchronized (mEventHistory) {
            if (e instanceof ClosedException) {
                return;
            }

            AnalyticsEvent event = new ResourceRequestErrorEvent(path.toString(), e.toString());
            logAnalyticsEvent(event);
        }
    }
}
