/*
 * One message from a transport to its callback: a response outcome, a chunk of decoded body text,
 * or the end of the connection. Each factory sets only its own field, and the getters for the
 * other kinds return null.
 */
package com.raltania.eventsource.internal;

import com.google.common.base.Optional;

public class SSETransportEvent {

    public enum Type {
        RESPONSE,
        DATA,
        CONNECTION_CLOSED,
    }

    private final Type mType;
    private SSEResponse mResponse;
    private String mData;
    /**
     * Absent when the stream ended cleanly through the no-argument factory.
     */
    private Optional<Exception> mError;

    private SSETransportEvent(SSEResponse response) {
        mType = Type.RESPONSE;
        mResponse = response;
    }

    private SSETransportEvent(String data) {
        mType = Type.DATA;
        mData = data;
    }

    private SSETransportEvent(Optional<Exception> error) {
        mType = Type.CONNECTION_CLOSED;
        mError = error;
    }

    public static SSETransportEvent newResponseEvent(SSEResponse sseResponse) {
        return new SSETransportEvent(sseResponse);
    }

    /**
     * data is a decoded chunk of the body, which can end partway through a line or event.
     */
    public static SSETransportEvent newDataEvent(String data) {
        return new SSETransportEvent(data);
    }

    public static SSETransportEvent newConnectionClosedEvent(Optional<Exception> error) {
        return new SSETransportEvent(error);
    }

    public static SSETransportEvent newConnectionClosedEvent() {
        return newConnectionClosedEvent(Optional.<Exception>absent());
    }

    public Type getType() {
        return mType;
    }

    public boolean isResponse() {
        return (mType == Type.RESPONSE);
    }

    public boolean isData() {
        return (mType == Type.DATA);
    }

    public boolean isConnectionClosed() {
        return (mType == Type.CONNECTION_CLOSED);
    }

    public SSEResponse getResponse() {
        return mResponse;
    }

    public String getData() {
        return mData;
    }

    public Optional<Exception> getError() {
        return mError;
    }

    @Override
    public String toString() {
        // The close event's error is not included in the text.
        switch (mType) {
            case RESPONSE:
                return "ResponseEvent(" + mResponse + ")";
            case DATA:
                return "DataEvent('" + mData + "')";
            case CONNECTION_CLOSED:
                return "ConnectionClosedEvent()";
            default:
                throw new IllegalStateException("Unknown event type: " + mType);
        }
    }
}
