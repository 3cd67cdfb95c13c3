/*
 * Looks up Tablo info for one server ID, fixed at construction, through ASClient and emits it as
 * an AddressableTabloInfo, logging each result.
 */
package com.raltania.tablo.model.discovery.cloud;

import com.raltania.tablo.model.association.ASClient;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Discoverer;
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;

import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

/**
 * A {@link Discoverer} implementation that discovers {@link AddressableTabloInfo} from the
 * cloud.
 */
public final class CloudDiscoverer extends Discoverer {
    private final String mTargetServerID;

    public CloudDiscoverer(String targetServerID) {
        mTargetServerID = targetServerID;
    }

    @Override
    public Observable<AddressableTabloInfo> discover() {
        // firstOrError keeps only the first cloud reply and turns an empty reply stream into an
        // error, so the resulting stream emits at most one item.
        return ASClient
            .requestCloudInfo(mTargetServerID)
            .firstOrError()
            .toObservable()
            .map(AddressableTabloInfo::new)
            .switchIfEmpty(Observable.error(new NoTabloDiscoveredException()))
            .doOnNext(d -> Timber.d("Discovered: " + d));
    }

}
