package com.raltania.tablo.analytics;

import android.content.Context;

/**
 * Configuration parameters required for Amplitude API.
 * <p>
 * These are the keys used to send analytics events to Amplitude.
 */
public final class AmplitudeConfig {
    /**
     * Holds the API key and secret key pair read from string resources. Instances can only be made
     * through create.
     */
    private final String mApiKey;
    private final String mSecretKey;

    private AmplitudeConfig(final String apiKey, final String secretKey) {
        mApiKey = apiKey;
        mSecretKey = secretKey;
    }

    /**
     * @param context
     *              A valid {@link Context} instance.
     * @param apiKeyResID
     *              ID of the {@link String} resource representing the relevant API key.
     * @param secretKeyResID
     *              ID of the {@link String} resource representing the relevant Secret key.
     * @return
     *              A valid instance of this type, which wraps the specified resources.
     */
    public static AmplitudeConfig create(final Context context,
                                         final int apiKeyResID, final int secretKeyResID) {
        // Both strings are resolved right away, so a later resource change does not affect an
        // existing instance.
        return new AmplitudeConfig(context.getString(apiKeyResID), context.getString(secretKeyResID)
        );
    }

    /**
     * Gets the Amplitude API key.
     *
     * @return
     *         The API key, as a {@link String}.
     */
    public String getApiKey() {
        return mApiKey;
    }

    /**
     * Gets the Amplitude Secret key.
     *
     * @return
     *          The secret key, as a {@link String}.
     */
    public String getSecretKey() {
        return mSecretKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AmplitudeConfig that = (AmplitudeConfig) obj;
        // Keys compare without regard to case, so two configs that differ only in case count as
        // equal.
        return mApiKey.equalsIgnoreCase(that.mApiKey) && mSecretKey.equalsIgnoreCase(that.mSecretKey
        );
    }

    @Override
    public int hashCode() {
        // Combines the two key hashes, for example apiHash * 31 + secretHash.
        return (mApiKey.hashCode() * 31) + mSecretKey.hashCode();
    }

    @Override
    public String toString() {
        return "AmplitudeConfig{ apiKey=" + mApiKey + ", secretKey=" + mSecretKey + "}";
    }
}
