package com.raltania.tablo.analytics;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Defines an event for the Amplitude Android SDK.
 * <p>
 * An event is defined with an event type ID and associated event properties (which are optional).
 * <p>
 * This type also provides reference to the event properties as both a {@link Map} and as a
 * {@link JSONObject} so that the need for awful conversions in the codebase can be reduced/removed.
 * <p>
 * All subclasses should be immutable where possible.
 */
public abstract class AnalyticsEvent {
    /**
     * Both forms are built once in the constructor and never change afterwards.
     */
    private final Map<String, String> mEventProperties;
    private final JSONObject mEventPropertiesJSON;

    protected AnalyticsEvent() {
        this(null);
    }

    /**
     * Common constructor.
     *
     * @param eventProperties
     *          Optional, which when {@code null} initialises the event with no properties.
     */
    protected AnalyticsEvent(final Map<String, String> eventProperties) {
        // The map passed in is wrapped, not copied, so the caller should not change it after
        // construction. A null map becomes an empty one.
        mEventProperties = Collections.unmodifiableMap(
                eventProperties == null ? Maps.newHashMap() : eventProperties);
        // The JSON form is created from the same map, so both views hold the same entries.
        mEventPropertiesJSON = new JSONObject(mEventProperties);
    }

    /**
     * Returns the underlying ID that represents this event type.
     */
    protected abstract String getEventID();

    /**
     * Gets the set of event properties attributed to this type.
     */
    public Map<String, String> getEventProperties() {
        return mEventProperties;
    }

    /**
     * Gets the set of event properties represented as a {@link JSONObject}.
     */
    public JSONObject getEventPropertiesJSON() {
        return mEventPropertiesJSON;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AnalyticsEvent that = (AnalyticsEvent) obj;
        // Events are equal only when they are of the same concrete class and have the same ID, the
        // same properties and the same JSON.
        return getEventID().equals(that.getEventID())
                && mEventProperties.equals(that.mEventProperties)
                && mEventPropertiesJSON.equals(that.mEventPropertiesJSON);
    }

    @Override
    public int hashCode() {
        int result = mEventProperties.hashCode();
        result = 31 * result + getEventID().hashCode();
        result = 31 * result + mEventPropertiesJSON.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{ eventTypeID=" + getEventID() +
                ", mEventProperties=" + mEventProperties +
                ", mEventPropertiesJSON=" + mEventPropertiesJSON +
                "}";
    }
}
