package com.raltania.tablo.model.client;

import io.reactivex.rxjava3.core.Observable;

import java.net.URL;

/**
 * A client only opens sessions; requests go through the ClientSession it emits, and
 * getMaxBatchSize bounds how many run at once on one connection.
 */
public interface Client {

    /**
     * Returns an Observable that, when subscribed to, will attempt to create and return a ClientSession.
     *
     * @param name               non-null string
     * @param clientBaseEndpoint non-null URL
     * @return non-null ClientSession
     */
    Observable<ClientSession> open(String name, URL clientBaseEndpoint);

    /**
     * Returns the maximum allowed number of requests that can be in flight on a single connection
     *
     * @return maximum batch size
     */
    int getMaxBatchSize();
}
