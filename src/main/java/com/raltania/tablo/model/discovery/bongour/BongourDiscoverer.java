/*
 * Turns a discovery scan into Tablo addresses. It asks the shared BongourManager for devices of
 * type TABLO and fails with NoTabloDiscoveredException if the scan ends with none. Each response
 * becomes an AddressableTabloInfo with its server ID, host name and IP and a fixed port of 8887.
 */
package com.raltania.tablo.model.discovery.bongour;

import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Discoverer;
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;

import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

public class BongourDiscoverer extends Discoverer {
    @Override
    protected Observable<AddressableTabloInfo> discover() {
        return BongourManager.getInstance()
                             .findAllDevices(BongourDeviceType.TABLO)
                             .switchIfEmpty(Observable.error(new NoTabloDiscoveredException()))
                             .map(bongourResponse -> new AddressableTabloInfo(bongourResponse.getServerID(),
                                                                              bongourResponse.getHostName(),
                                                                              bongourResponse.getIPAddress(),
                                                                              8887,
                                                                              true))
                             .doOnNext(addressableTabloInfo -> {
                                 // Logs each server once, since the manager drops repeated server
                                 // IDs within a scan.
                                 Timber.d("Discovered: " + addressableTabloInfo);
                             });
    }

}
