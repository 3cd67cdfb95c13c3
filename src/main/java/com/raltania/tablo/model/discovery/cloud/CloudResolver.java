/*
 * Resolves a server ID by asking ASClient for its cloud info and wrapping each reply as an
 * AddressableTabloInfo.
 */
package com.raltania.tablo.model.discovery.cloud;

import com.raltania.tablo.model.association.ASClient;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;

import io.reactivex.rxjava3.core.Observable;

/**
 * A {@link Resolver} which resolves Tabli by retrieving their information from the
 * cloud.
 */
public final class CloudResolver extends Resolver {

    @Override
    public Observable<AddressableTabloInfo> resolve(final String serverID) {
        return ASClient
                .requestCloudInfo(serverID)
                .map(d -> {
                    // A reply for a different server fails the stream with
                    // FailedToResolveException; for example, asking for "A" and receiving "B" ends
                    // in that error instead of returning the wrong Tablo.
                    if (!d.getServerID().equals(serverID)) throw new FailedToResolveException("Resolved ServerID did not match expected.");
                    return new AddressableTabloInfo(d);
                });
    }

}
