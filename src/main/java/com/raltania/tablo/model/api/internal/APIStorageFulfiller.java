/*
 * Fills a Fulfillable collection from the local API store. It reads every path the collection
 * lists, splits the hits into stale and current JSON, and decodes each one with Gson into the
 * object class. It then wraps each object as a Fulfilled entry marked STALE or LOADED, keys the
 * entries by object path, and hands the map to the collection's applyUpdates. The fulfill method
 * chains the four stage functions in a fixed order, and each stage consumes the exact output type
 * of the one before it.
 */
package com.raltania.tablo.model.api.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.raltania.common.Pair;
import com.raltania.tablo.model.api.APIMediator;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.data.Fulfillable;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.types.APIPath;
import com.raltania.tablo.model.api.types.APIStatus;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIStorageFulfiller<T extends ObjectType, Collection extends Fulfillable<T>> {
  private final APIMediator mMediator;
  private final Class<T> mObjectClass;

  public APIStorageFulfiller(final APIMediator mediator, final Class<T> objectClass) {
    mMediator = mediator;
    mObjectClass = objectClass;
  }

  public Observable<Collection> fulfill(final Collection collection, APIStatus status) {
    final List<? extends APIPath> paths = collection.getAllPaths();
    // The status is passed straight to the store, which returns paths missing from its truth index
    // only when status is STALE. Paths with no stored value are simply absent from the result map,
    // and store errors propagate to the subscriber.
    return mMediator.getStore().attemptRead(paths, status).toObservable()
      .map(split)
      .map(deserialize)
      .map(fulfill)
      .map(repack)
      .map(new Function<Map<ObjectPath, Fulfilled<T>>, Collection>() {
        @Override
        public Collection apply(Map<ObjectPath, Fulfilled<T>> updates) {
          // The updates map holds only the paths the store returned, so it may be empty when
          // nothing was cached.
          return (Collection) collection.applyUpdates(updates);
        }
      })
      .switchIfEmpty(Observable.just(collection))
      .take(1L);
  }

  private List<T> deserializeList(List<String> jsonList) {
    final List<T> result = new ArrayList<>();
    // A new Gson instance is built for every string here, whereas decodeList reuses one instance.
    for (String json : jsonList) {
      result.add(APIParser.createGson().fromJson(json, mObjectClass));
    }
    return result;
  }

  private List<T> decodeList(List<JsonElement> elements) {
    // One Gson instance serves the whole list.
    final Gson gson = APIParser.createGson();
    final List<T> result = new ArrayList<>();
    for (JsonElement element : elements) {
      result.add(gson.fromJson(element, mObjectClass));
    }
    return result;
  }

  private final Function<Map<NormalizedPath, APIStoreRead>, Pair<List<JsonElement>, List<JsonElement>>> split = new Function<Map<NormalizedPath, APIStoreRead>, Pair<List<JsonElement>, List<JsonElement>>>() {
    @Override
    public Pair<List<JsonElement>, List<JsonElement>> apply(Map<NormalizedPath, APIStoreRead> map) {
      final List<JsonElement> stale = new ArrayList<JsonElement>();
      final List<JsonElement> truth = new ArrayList<JsonElement>();

      // Entries whose status is neither STALE nor TRUTH are dropped, and the iteration order
      // follows the store's map.
      for (APIStoreRead value : map.values()) {
        switch (value.getStatus()) {
          case STALE: {
            stale.add(value.getJson());
            break;
          }
          case TRUTH: {
            truth.add(value.getJson());
            break;
          }
        }
      }

      // The first list holds the stale entries and the second the truth entries; deserialize and
      // fulfill read them by that position.
      return new Pair(stale, truth);
    }
  };

  private final Function<Pair<List<JsonElement>, List<JsonElement>>, Pair<List<T>, List<T>>> deserialize = new Function<Pair<List<JsonElement>, List<JsonElement>>, Pair<List<T>, List<T>>>() {
    @Override
    public Pair<List<T>, List<T>> apply(Pair<List<JsonElement>, List<JsonElement>> pair) {
      final List<JsonElement> stale = pair.getFirst();
      final List<JsonElement> truth = pair.getSecond();

      final List<T> staleObject = decodeList(stale);
      final List<T> truthObject = decodeList(truth);

      return new Pair<List<T>, List<T>>(staleObject, truthObject);
    }
  };

  private final Function<Pair<List<T>, List<T>>, List<Fulfilled<T>>> fulfill = new Function<Pair<List<T>, List<T>>, List<Fulfilled<T>>>() {
    @Override
    public List<Fulfilled<T>> apply(Pair<List<T>, List<T>> pair) {
      final List<Fulfilled<T>> staleFulfilled = new ArrayList<Fulfilled<T>>();
      for (T object : pair.getFirst()) {
        staleFulfilled.add(new Fulfilled<T>(object, Fulfilled.State.STALE));
      }

      final List<Fulfilled<T>> truthFulfilled = new ArrayList<Fulfilled<T>>();
      for (T object : pair.getSecond()) {
        truthFulfilled.add(new Fulfilled<T>(object, Fulfilled.State.LOADED));
      }

      final List<Fulfilled<T>> allFulfilled = new ArrayList<>();
      // Stale entries come first so that, in repack, a later LOADED entry overwrites a STALE one
      // with the same object path.
      allFulfilled.addAll(staleFulfilled);
      allFulfilled.addAll(truthFulfilled);

      return allFulfilled;
    }
  };

  private final Function<List<Fulfilled<T>>, Map<ObjectPath, Fulfilled<T>>> repack = new Function<List<Fulfilled<T>>, Map<ObjectPath, Fulfilled<T>>>() {
    @Override
    public Map<ObjectPath, Fulfilled<T>> apply(List<Fulfilled<T>> fulfilleds) {
      final Map<ObjectPath, Fulfilled<T>> map = new HashMap<>();
      for (Fulfilled<T> fulfilled : fulfilleds) {
        // Duplicate paths keep the last entry: for STALE then LOADED for one path, the map holds
        // LOADED.
        map.put(fulfilled.getPath(), fulfilled);
      }
      return map;
    }
  };
}
