/*
 * Queries a remote tower lookup endpoint and turns its reply into a TowersResponse, which is
 * either a Success holding towers or a Failure holding an error. Each public entry point passes
 * device coordinates, plus an optional radius and callsign, to buildQuery, which makes a JSON
 * body. performTowerRequest posts that body through RxHttp, parses the reply into TowersResponse
 * via APIParser, and maps any stream error to a Failure item. Callers therefore branch on
 * isSuccess or isFailure of the emitted value rather than on onError. The class keeps no state.
 */
package com.raltania.tablo.model.towers;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.http.RxHttp;

import io.reactivex.rxjava3.core.Observable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TowerProvider {

    private static final String TAG = "TowerProvider";

    private static final String TOWERS_URL_STAGING = "https://staging.example/assocserver/gettowers/";
    private static final String TOWERS_URL_STAGING_OLD = "http://staging-old.example/assocserver/gettowers/";
    private static final String TOWERS_URL_PRODUCTION = "https://api.example/assocserver/gettowers/";

    /**
     * Every request in this class posts to this one endpoint, so changing it switches all four
     * public entry points together.
     */
    private static final String TOWERS_URL = TOWERS_URL_STAGING;

    /**
     * Carries either the server-supplied error message or the fixed no-match message inside a
     * Failure.
     */
    public static final class TowerError extends Throwable {
        public TowerError(final String message) {

            super(message);
        }
    }

    /**
     * Base of the two reply outcomes. isFailure and isSuccess test the runtime subclass, and only
     * the deserializer and request code in this file use the private factories.
     */
    public static class TowersResponse {

        public boolean isFailure() {

            return (this instanceof TowersResponse.Failure);
        }

        public boolean isSuccess() {

            return (this instanceof TowersResponse.Success);
        }

        private static TowersResponse createWithTowers(final List<Tower> towers) {

            return new TowersResponse.Success(towers);
        }

        private static TowersResponse createWithError(final Throwable towerError) {

            return new TowersResponse.Failure(towerError);
        }

        public static final class Success extends TowersResponse {
            private final List<Tower> mTowers;

            public Success(final List<Tower> towers) {
                super();
                mTowers = towers;
            }

            public List<Tower> getTowers() {

                return mTowers;
            }

            /**
             * Sorts a copy so the stored list keeps its order, then returns the tower with the
             * smallest distance by Tower.compareTo. For distances 12.5, 3.0 and 7.0 it returns the
             * 3.0 tower. An empty list throws IndexOutOfBoundsException; the deserializer never
             * builds a Success from one.
             */
            public Tower getPreferredTower() {

                final List<Tower> towers = new ArrayList<>(mTowers);

                Collections.sort(towers);

                return towers.get(0);
            }

            @Override
            public String toString() {

                return "Success{" +
                        "mTowers=" + mTowers +
                        '}';
            }

            @Override
            public boolean equals(final Object other) {

                if (this == other) return true;
                if ((other == null) || (getClass() != other.getClass())) return false;

                final TowersResponse.Success rhs = (TowersResponse.Success)other;

                return mTowers.equals(rhs.mTowers);
            }

            @Override
            public int hashCode() {

                return mTowers.hashCode();
            }
        }

        /**
         * Wraps a TowerError from the reply, a JsonParseException from parsing, or any Throwable
         * raised in the request stream.
         */
        public static final class Failure extends TowersResponse {
            private final Throwable mTowerError;

            public Failure(final Throwable towerError) {
                super();
                mTowerError = towerError;
            }

            public Throwable getTowerError() {

                return mTowerError;
            }

            @Override
            public String toString() {

                return "Failure{" +
                        "mTowerError=" + mTowerError +
                        '}';
            }

            @Override
            public boolean equals(final Object other) {

                if (this == other) return true;
                if ((other == null) || (getClass() != other.getClass())) return false;

                final Failure rhs = (Failure)other;

                // Equality defers to the wrapped Throwable. Neither Throwable nor TowerError
                // overrides equals, so this is identity, and two failures carrying the same
                // message are not equal.
                return mTowerError.equals(rhs.mTowerError);
            }

            @Override
            public int hashCode() {

                return mTowerError.hashCode();
            }
        }

        public static final class Deserializer implements JsonDeserializer<TowersResponse> {
            public static final TowersResponse.Deserializer INSTANCE = new TowersResponse.Deserializer();

            @Override
            public TowersResponse deserialize(final JsonElement json,
                                              final Type typeOfT,
                                              final JsonDeserializationContext context) throws JsonParseException {

                // Only JsonParseException is turned into a Failure here. Other runtime exceptions,
                // such as a NullPointerException from a missing key, leave this method.
                try {
                    final JsonObject jsonObject = json.getAsJsonObject();

                    // The success flag picks the branch: false reads error.message, and true reads
                    // the towers array.
                    final boolean jsonSuccess = jsonObject.get("success").getAsBoolean();

                    if (!jsonSuccess) {
                        final JsonObject jsonError = jsonObject.get("error").getAsJsonObject();

                        final String errorMessage = jsonError.get("message").getAsString();

                        return TowersResponse.createWithError(
                                new TowerError(errorMessage)
                        );
                    }

                    final JsonElement jsonTowers = jsonObject.get("towers");

                    final List<Tower> towers = APIParser.deserializeV1(context,
                            jsonTowers,
                            new TypeToken<List<Tower>>() {}.getType());

                    // A successful reply with an empty towers array is reported as a Failure. Any
                    // Success built here therefore holds at least one tower, which lets
                    // getPreferredTower read index 0.
                    if (towers.isEmpty()) {

                        return TowersResponse.createWithError(
                                new TowerError("No matching towers")
                        );
                    } else {

                        return TowersResponse.createWithTowers(towers);
                    }
                } catch (final JsonParseException jpe) {

                    return TowersResponse.createWithError(jpe);
                }
            }
        }
    }

    /**
     * Always adds lat and lon, then adds callsign and radius only when they are present; an absent
     * option adds no key rather than a null. For latitude 43.5, longitude -79.25, radius 40 and no
     * callsign, the body is {"lat":43.5,"lon":-79.25,"radius":40.0}.
     */
    private static JsonObject buildQuery(final float deviceLatitude,
                                         final float deviceLongitude,
                                         final Optional<Float> maybeLookupRadius,
                                         final Optional<String> maybeFilterCallSign) {

        final JsonObject query = new JsonObject();

        query.addProperty("lat", deviceLatitude);
        query.addProperty("lon", deviceLongitude);

        if (maybeFilterCallSign.isPresent()) {
            query.addProperty("callsign", maybeFilterCallSign.get());
        }

        if (maybeLookupRadius.isPresent()) {
            query.addProperty("radius", maybeLookupRadius.get());
        }

        return query;
    }

    /**
     * onErrorResumeNext replaces any error from the HTTP call or from parsing with a single
     * Failure item and then completes, so subscribers never see onError from this stream.
     */
    private static Observable<TowersResponse> performTowerRequest(final String url,
                                                                  final JsonObject query) {

        return RxHttp
                .post(url, query.toString()).compose(APIParser.deserialize(TowersResponse.class))
                .onErrorResumeNext(e -> Observable.just(TowersResponse.createWithError(e)));
    }

    /**
     * Shared path for the radius-only and callsign-only lookups. It fixes the URL and forwards the
     * options unchanged.
     */
    private static Observable<TowersResponse> getTowers(final float deviceLatitude,
                                                        final float deviceLongitude,
                                                        final Optional<Float> maybeLookupRadius,
                                                        final Optional<String> maybeFilterCallSign) {
        return performTowerRequest(
                TOWERS_URL,
                buildQuery(
                        deviceLatitude,
                        deviceLongitude,
                        maybeLookupRadius,
                        maybeFilterCallSign
                )
        );
    }

    /**
     * Looks up by radius around the device with no callsign filter. The radius is a primitive
     * float boxed into Optional.of, so it can never be null.
     */
    public static Observable<TowersResponse> getTowersWithRadius(final float deviceLatitude,
                                                                 final float deviceLongitude,
                                                                 final float radius) {

        return getTowers(
                deviceLatitude,
                deviceLongitude,
                Optional.of(radius),
                Optional.absent()
        );
    }

    /**
     * Looks up by callsign with no radius. Guava's Optional.of throws NullPointerException at call
     * time when callSign is null, before any request is made.
     */
    public static Observable<TowersResponse> getTowersWithCallsign(final float deviceLatitude,
                                                                   final float deviceLongitude,
                                                                   final String callSign) {

        return getTowers(
                deviceLatitude,
                deviceLongitude,
                Optional.absent(),
                Optional.of(callSign)
        );
    }

    /**
     * Sends both filters at once and builds the same body the private overload would with both
     * options present. A null callSign also throws here from Optional.of.
     */
    public static Observable<TowersResponse> getTowers(final float deviceLatitude,
                                                       final float deviceLongitude,
                                                       final float radius,
                                                       final String callSign) {
        return performTowerRequest(TOWERS_URL, buildQuery(deviceLatitude,
                deviceLongitude,
                Optional.of(radius),
                Optional.of(callSign)));


    }
}
