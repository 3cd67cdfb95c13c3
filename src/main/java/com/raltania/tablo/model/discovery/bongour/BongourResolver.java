/*
 * Resolves a server ID to an address with a discovery scan through BongourManager.findDevice,
 * which stops at the first exact ID match. The match becomes an AddressableTabloInfo with the
 * fixed port 8887. A scan that ends without a match fails with FailedToResolveException naming the
 * ID.
 */
package com.raltania.tablo.model.discovery.bongour;

import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;

import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

public class BongourResolver extends Resolver {
    @Override
    public Observable<AddressableTabloInfo> resolve(String uid) {
        return BongourManager.getInstance()
                             .findDevice(uid)
                             .map(bongourResponse -> {
                                 // No type filter is applied here, unlike BongourDiscoverer, so a
                                 // jet or slip device with this ID also resolves.
                                 return new AddressableTabloInfo(bongourResponse.getServerID(),
                                                                 bongourResponse.getHostName(),
                                                                 bongourResponse.getIPAddress(),
                                                                 8887,
                                                                 true);
                             })
                             .switchIfEmpty(Observable.error(
                                 new FailedToResolveException(uid)))
                             .doOnNext(addressableTabloInfo -> Timber.d("Resolved " + uid + ": "
                                                                        + addressableTabloInfo));
    }

}
