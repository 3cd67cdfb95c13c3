package com.raltania.tablo.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amplitude.api.AmplitudeClient;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Provides tracking implementation for the Tablo app, supported by Amplitude behind the scenes.
 */
public final class Analytics {
    /**
     * Eager singleton. It is unusable until initialise has been called.
     */
    private static final Analytics INSTANCE;

    static {
        INSTANCE = new Analytics();
    }

    /**
     * The user's Tablo board type as a super property.
     */
    public static final String SUPER_PROPERTY_BOARD_TYPE = "Tablo Board Type";

    /**
     * The current Tablo variant that the app is using as a super property.
     */
    public static final String SUPER_PROPERTY_APP_VARIANT = "[Tablo] App Variant";

    /**
     * The user's selected Grid mode (14-day or Live) as a super property.
     */
    public static final String SUPER_PROPERTY_14_DAY_GRID_ENABLED_KEY
            = "[Tablo] 14-Day Live Grid Enabled";

    /**
     * The user's selected UI mode as a super property.
     */
    public static final String SUPER_PROPERTY_UI_MODE = "[Tablo] UI Mode";

    /**
     * Fixed properties sent with every event. Dynamic properties with the same key replace them.
     */
    private static final Map<String, String> SUPER_PROPERTIES;

    static {
        final Map<String, String> properties = Maps.newHashMap();
        properties.put("[Tablo] App ID", "Native-AndroidTV");
        properties.put("[Tablo] Device Form Factor", "Set-Top Box");
        // Wrapped as unmodifiable so callers cannot change the shared defaults.
        SUPER_PROPERTIES = Collections.unmodifiableMap(properties);
    }

    private AmplitudeClient mClient;
    private Map<String, String> mDynamicSuperProperties;

    /**
     * Automatic session start and end events are turned off. Foreground tracking is still enabled.
     */
    private static final boolean SESSION_TRACKING_ENABLED = false;

    private KeyConfiguration mKeyConfiguration;

    /**
     * Must be called before any other methods on this type.
     */
    public void initialise(final Application application,
                           final KeyConfiguration initialKeyConfiguration) {
        mKeyConfiguration = initialKeyConfiguration;
        mDynamicSuperProperties = Maps.newHashMap();

        final AmplitudeConfig initialConfig = createConfiguration(application,
                initialKeyConfiguration);

        // Subclassing the client lets every logged event, including those sent from elsewhere
        // through mClient, carry the super properties.
        mClient = new AmplitudeClient() {
            @Override
            protected long logEvent(String eventType, JSONObject eventProperties,
                                    JSONObject apiProperties, JSONObject userProperties,
                                    JSONObject groups, JSONObject groupProperties, long timestamp,
                                    boolean sendImmediately) {

                // Event properties are copied first and super properties after them. When a key
                // appears in both, the super property value wins.
                final JSONObject superProperties = new JSONObject();
                try {
                    if (eventProperties != null) {
                        final Iterator<String> keys = eventProperties.keys();
                        while(keys.hasNext()) {
                            final String key = keys.next();
                            final Object obj = eventProperties.get(key);

                            superProperties.put(key, obj);
                        }
                    }
                    for (final Map.Entry<String, String> entry : getSuperProperties().entrySet()) {
                        superProperties.put(entry.getKey(), entry.getValue());
                    }
                } catch (JSONException ex) {
                    // If copying fails partway, the event is still sent with whatever properties
                    // were copied before the failure.
                    Timber.e(ex, "Failed to add super properties to event: " + eventType);
                }

                return super.logEvent(eventType, superProperties, apiProperties, userProperties,
                        groups, groupProperties, timestamp, sendImmediately);
            }
        };
        mClient.initialize(application, initialConfig.getApiKey());
        mClient.enableForegroundTracking(application);

        mClient.trackSessionEvents(SESSION_TRACKING_ENABLED);

        mClient.setLogLevel(Log.VERBOSE);
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /**
     * Maps each KeyConfiguration to its pair of string resources. A null or unlisted value throws
     * IllegalStateException.
     */
    private static AmplitudeConfig createConfiguration(final Context context,
                                                       final KeyConfiguration configuration) {
        final AmplitudeConfig config;

        if (configuration == KeyConfiguration.DEBUG) {
            config = AmplitudeConfig.create(context, R.string.amplitude_dev_api_key,
                    R.string.amplitude_dev_secret_key);
        } else if (configuration == KeyConfiguration.BETA) {
            config = AmplitudeConfig.create(context, R.string.amplitude_beta_api_key,
                    R.string.amplitude_beta_secret_key);
        } else if (configuration == KeyConfiguration.LIVE_TV) {
            config = AmplitudeConfig.create(context, R.string.amplitude_tablotv_api_key,
                    R.string.amplitude_tablotv_secret_key);
        } else if (configuration == KeyConfiguration.PRODUCTION) {
            config = AmplitudeConfig.create(context, R.string.amplitude_api_key,
                    R.string.amplitude_secret_key);
        } else {
            throw new IllegalStateException("Unknown KeyConfiguration: " + configuration);
        }
        return config;
    }

    /**
     * Logs an event, the details of which are encapsulated in the specified {@link AnalyticsEvent}.
     */
    public Analytics logEvent(final AnalyticsEvent event) {
        // Under Robolectric nothing is sent, so tests never need an initialised client.
        if (isUnitTest()) {
            // Don't send actual analytics events during unit tests etc.
            Timber.w("logEvent() Unit test in progress, not sending event = " + event);
            return this;
        }

        Timber.d("logEvent(): event = " + event);

        // With no properties the event is logged without a JSON object. The overridden logEvent
        // still adds the super properties either way.
        if (event.getEventProperties().isEmpty()) {
            mClient.logEvent(event.getEventID());
        } else {
            mClient.logEvent(event.getEventID(), event.getEventPropertiesJSON());
        }
        return this;
    }

    /**
     * Registers a new super property with this {@link Analytics} instance.
     * <p>
     * Super properties entries are sent for every event tracked with Amplitude.
     */
    public Analytics trackSuperProperty(final String key, final String value) {
        // A later call with the same key replaces the earlier value. This affects only events
        // logged afterwards.
        mDynamicSuperProperties.put(key, value);
        return this;
    }

    /**
     * Untracks the super property registered with the specified key, if it exists.
     */
    public Analytics untrackSuperProperty(final String key) {
        mDynamicSuperProperties.remove(key);
        return this;
    }

    /**
     * Convenience method for setting the user's board type as a super property.
     *
     * See {@link #trackSuperProperty(String, String)} for semantics.
     */
    public Analytics trackTabloBoardType(final String boardType) {
        trackSuperProperty(SUPER_PROPERTY_BOARD_TYPE, boardType);
        return this;
    }

    /**
     * Convenience method for untracking the user's Tablo board type.
     *
     * See {@link #untrackSuperProperty(String)} for semantics.
     */
    public Analytics untrackTabloBoardType() {
        untrackSuperProperty(SUPER_PROPERTY_BOARD_TYPE);
        return this;
    }

    /**
     * Convenience method for setting the app variant as a super property.
     *
     * See {@link #trackSuperProperty(String, String)} for semantics.
     */
    public Analytics trackTabloAppVariant(final String appVariant) {
        trackSuperProperty(SUPER_PROPERTY_APP_VARIANT, appVariant);
        return this;
    }

    /**
     * Convenience method for untracking the Tablo app variant.
     *
     * See {@link #untrackSuperProperty(String)} for semantics.
     */
    public Analytics untrackTabloAppVariant() {
        untrackSuperProperty(SUPER_PROPERTY_APP_VARIANT);
        return this;
    }

    /**
     * Convenience method for setting the user's UI mode as a super property.
     * See {@link #trackSuperProperty(String, String)} for semantics.
     */
    public Analytics trackTabloUiMode(final UiMode uiMode) {
        // The enum name is sent in lower case, for example LEANBACK becomes "leanback".
        trackSuperProperty(SUPER_PROPERTY_UI_MODE, uiMode.name().toLowerCase());
        return this;
    }

    /**
     * Convenience method for untracking the user's UI mode.
     * See {@link #untrackSuperProperty(String)} for semantics.
     */
    public Analytics untrackTabloUiMode() {
        untrackSuperProperty(SUPER_PROPERTY_UI_MODE);
        return this;
    }

    /**
     * Sets the current ID of the user.
     * <p>
     * This information is provided to Amplitude so that they know what events to associate with
     * whom.
     */
    public Analytics setUserID(final String id) {
        mClient.setUserId(id, true);
        return this;
    }

    /**
     * Clears the ID of the user that data is associated with.
     */
    public Analytics clearUserID() {
        // Passing null removes the user association. The true flag is the same one used when
        // setting an ID.
        mClient.setUserId(null, true);
        return this;
    }

    /**
     * A fresh merged copy is built for each event, so changes during an event cannot touch the
     * stored maps.
     */
    private Map<String, String> getSuperProperties() {
        final Map<String, String> superProperties = Maps.newHashMap(SUPER_PROPERTIES);
        superProperties.putAll(mDynamicSuperProperties);

        return superProperties;
    }

    private boolean isUnitTest() {
        // Robolectric reports "robolectric" as the build fingerprint.
        return "robolectric".equalsIgnoreCase(Build.FINGERPRINT);
    }

    /**
     * Settings related to how this type behaves.
     */
    public enum KeyConfiguration {
        /**
         * Amplitude's settings for development apps.
         */
        DEBUG,

        /**
         * Amplitude's settings for beta apps.
         */
        BETA,

        /**
         * Amplitude's settings for TabloTV apps.
         */
        LIVE_TV,

        /**
         * Amplitude's settings for production apps.
         */
        PRODUCTION
    }

    public enum UiMode {
        MOBILE,
        LEANBACK
    }
}
