/*
 * Connection contract for the stream layer: open with the last seen event id, close, and a
 * callback that receives SSETransportEvent values.
 */
package com.raltania.eventsource.internal;

public interface SSETransport {

    void open(String prevLastID);

    void close();

    TransportCallback getCallback();

    void setCallback(TransportCallback callback);

    long getDefaultReconnectionTimeMillis();

    interface TransportCallback {
        void call(SSETransportEvent event);
    }
}
