/*
 * Wraps a TabloProvider behind two reactive queries: the device's open events and whether a client
 * feature is enabled. The static factory returns an anonymous implementation. Each method first
 * gets the current Tablo from the provider and then switches, through flatMapObservable, to an
 * Observable taken from that device. The Tablo is therefore looked up again for every
 * subscription.
 */
package com.raltania.tablo.viewmodel.leanback.guide;

import com.raltania.tablo.model.config.ClientFeature;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.common.TabloProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

public abstract class APIProvider {


    public abstract Observable<Object> didOpen();

    public abstract Observable<Boolean> subscribeClientFeatureEnabled(ClientFeature clientFeature);

    public static APIProvider createAPIProvider(TabloProvider tabloProvider) {

        return new APIProvider() {
            @Override
            public Observable<Object> didOpen() {
                // Forwards the device's own didOpen stream once the Tablo is available.
                return tabloProvider.getTablo().flatMapObservable(new Function<Tablo, ObservableSource<Object>>() {
                    @Override
                    public ObservableSource<Object> apply(Tablo tablo) throws Exception {
                        return tablo.didOpen();
                    }
                });
            }

            @Override
            public Observable<Boolean> subscribeClientFeatureEnabled(final ClientFeature clientFeature) {
                return tabloProvider.getTablo().flatMapObservable(new Function<Tablo, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Tablo tablo) throws Exception {

                        // Server info is mapped to a Boolean by asking the feature whether it is
                        // enabled for the reported server version.
                        return tablo.getAPI().getServerInfo().map(new Function<ServerInfo, Boolean>() {
                            @Override
                            public Boolean apply(ServerInfo serverInfo) throws Exception {
                                return clientFeature.isEnabledForServerVersion(serverInfo.getVersion());
                            }
                        });


                    }
                });
            }
        };
    }
}
