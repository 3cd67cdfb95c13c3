/*
 * One parser output: an updated last event id, a complete event, a new reconnection time or a
 * keep-alive. The type decides which field is set; the rest stay null or 0, so callers should
 * check the type before reading.
 */
package com.raltania.eventsource.internal;

import com.google.common.base.Optional;

public class Token {
    private final Type mType;
    private String mEventID;
    /**
     * Set only for EVENT; absent when no event field preceded the data.
     */
    private Optional<String> mEventType;
    private String mData;
    /**
     * In milliseconds, straight from the retry field.
     */
    private int mDurationMillis;

    public enum Type {
        LAST_EVENT_ID,
        EVENT,
        RECONNECTION_TIME,
        KEEP_ALIVE,
    }

    private Token(String eventID) {
        mType = Type.LAST_EVENT_ID;
        mEventID = eventID;
    }

    /**
     * data is the joined data lines without the final newline, as the parser builds it.
     */
    private Token(Optional<String> eventType, String data) {
        mType = Type.EVENT;
        mEventType = eventType;
        mData = data;
    }

    private Token(int durationMillis) {
        mType = Type.RECONNECTION_TIME;
        mDurationMillis = durationMillis;
    }

    /**
     * Keep-alives carry no value, only their type.
     */
    private Token() {
        mType = Type.KEEP_ALIVE;
    }

    public static Token newLastEventIDToken(String eventID) {
        return new Token(eventID);
    }

    public static Token newEventToken(Optional<String> eventType, String data) {
        return new Token(eventType, data);
    }

    /**
     * For an event without a type.
     */
    public static Token newEventToken(String data) {
        return newEventToken(Optional.<String>absent(), data);
    }

    public static Token newReconnectionTimeToken(int durationMillis) {
        return new Token(durationMillis);
    }

    public static Token newKeepAliveToken() {
        return new Token();
    }

    public Type getType() {
        return mType;
    }

    public boolean isLastEventID() {
        return (mType == Type.LAST_EVENT_ID);
    }

    public boolean isEvent() {
        return (mType == Type.EVENT);
    }

    public boolean isReconnectionTime() {
        return (mType == Type.RECONNECTION_TIME);
    }

    public String getEventID() {
        return mEventID;
    }

    public Optional<String> getEventType() {
        return mEventType;
    }

    public String getData() {
        return mData;
    }

    public int getDurationMillis() {
        return mDurationMillis;
    }

    /**
     * KEEP_ALIVE has its own case here; only an unknown type reaches the default branch.
     */
    @Override
    public String toString() {
        switch (mType) {
            case LAST_EVENT_ID:
                return "Token(LastEventID, " + getEventID() + ")";
            case EVENT:
                // An absent type prints as 'Unknown'.
                return "Token(Event, " + getEventType().or("Unknown") + ", '" + getData() + "')";
            case RECONNECTION_TIME:
                return "Token(ReconnectionTime, " + getDurationMillis() + "ms)";
            case KEEP_ALIVE:
                return "Token(KeepAlive)";
            default:
                throw new IllegalStateException("Unknown type: " + mType);
        }
    }
}
