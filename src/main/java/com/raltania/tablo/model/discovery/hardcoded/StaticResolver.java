/*
 * Resolves only the server ID of the Tablo given at construction, emitting that instance when the
 * IDs match.
 */
package com.raltania.tablo.model.discovery.hardcoded;

import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;

import io.reactivex.rxjava3.core.Observable;

public final class StaticResolver extends Resolver {
    private final AddressableTabloInfo mTablo;

    public StaticResolver(AddressableTabloInfo tablo) {
        mTablo = tablo;
    }

    @Override
    public Observable<AddressableTabloInfo> resolve(final String serverID) {
        // equals is called on the stored ID, so a null serverID argument fails to match and
        // returns the error.
        if (!mTablo.getServerID().equals(serverID)) {
            return Observable.error(new FailedToResolveException("Static Server ID: " + serverID));
        }
        return Observable.just(mTablo);
    }
}
