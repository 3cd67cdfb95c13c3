/*
 * Maps an offer string from JSON to its enum constant, and returns UNKNOWN for any string that
 * matches no constant.
 */
package com.raltania.tablo.model.objects.account.offers;

public enum SubscriptionOffer {
    UNKNOWN("unknown");

    private final String mJson;

    SubscriptionOffer(String json) {
        mJson = json;
    }

    public String getJson() {
        return mJson;
    }

    public static SubscriptionOffer fromJson(String json) {
        for (SubscriptionOffer e : values()) {
            // The argument must be non-null, because equals is called on it.
            if (json.equals(e.mJson)) {
                return e;
            }
        }
        return UNKNOWN;
    }
}
