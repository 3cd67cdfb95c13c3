/*
 * Turns an AddressableTabloInfo into a ResolvedTabloInfo by fetching the device's server/info JSON
 * and parsing it as ServerInfo, logging each step. Network or parsing failures arrive as onError,
 * which callers such as Resolver turn into completion to drop the candidate.
 */
package com.raltania.tablo.model.discovery;

import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.http.RxHttp;
import com.raltania.tablo.model.objects.server.ServerInfo;

import io.reactivex.rxjava3.core.Observable;

import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

/**
 * Verifies that an {@link AddressableTabloInfo} is reachable.
 */
public final class ReachabilityVerifier {

    private static final String TAG = "ReachabilityVerifier";

    /**
     * Passed as both timeout arguments of RxHttp.get, so each gets 4 seconds.
     */
    private static final long VERIFICATION_TIMEOUT_MILLIS = 4000;

    public static Observable<ResolvedTabloInfo> verify(AddressableTabloInfo addressableTab) {
        try {
            return RxHttp.get(new URL(addressableTab.getBaseUrl(), "server/info"),
                            VERIFICATION_TIMEOUT_MILLIS, VERIFICATION_TIMEOUT_MILLIS)
                    .doOnSubscribe(x -> Timber.d("Verifying addressable Tablo: %s %s",
                            addressableTab.getBaseUrl(), addressableTab.getServerID()))
                    .map(json -> APIParser.fromJson(json, ServerInfo.class))
                    .map(serverInfo -> new ResolvedTabloInfo(addressableTab, serverInfo))
                    .doOnNext(x -> Timber.d("Verified addressable Tablo: %s %s",
                            addressableTab.getBaseUrl(), addressableTab.getServerID()))
                    .doOnError(error -> Timber.d("Failed to verify addressable Tablo: %s %s, error=%s",
                            addressableTab.getBaseUrl(), addressableTab.getServerID(), error));
        } catch (MalformedURLException e) {
            // A malformed URL is thrown straight from verify instead of being emitted as onError,
            // so a caller's onErrorComplete does not absorb it.
            throw new RuntimeException(e);
        }
    }
}
