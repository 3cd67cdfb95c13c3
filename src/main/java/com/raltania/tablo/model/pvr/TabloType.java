/*
 * Lists the device models as enum constants. Two predicates group the HDMI and Alticast variants,
 * and every Alticast type also counts as HDMI. A nested Gson deserializer maps the model string
 * found in JSON to a constant.
 */
package com.raltania.tablo.model.pvr;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum TabloType {
    DUAL,
    QUAD,
    DUO,
    UNO,
    CLOUD,
    GII,
    GIV,
    HDMI,
    HDMI4,
    HDMI_ALTICAST_DUAL,
    HDMI_ALTICAST_QUAD,
    /**
     * No branch of the deserializer returns UNKNOWN; all eleven other constants have a matching
     * string.
     */
    UNKNOWN;

    public boolean isHdmiDevice() {
        return this == HDMI || this == HDMI4 || this == HDMI_ALTICAST_DUAL || this == HDMI_ALTICAST_QUAD;
    }

    public boolean isAlticastDevice() {
        return this == HDMI_ALTICAST_DUAL || this == HDMI_ALTICAST_QUAD;
    }

    public static final class Deserializer implements JsonDeserializer<TabloType> {

        /**
         * The deserializer holds no state, so this one instance can be registered and shared
         * freely.
         */
        public static final TabloType.Deserializer INSTANCE = new Deserializer();

        public Deserializer() {
        }

        // Unrecognised model strings fall back to DUO
        @Override
        public TabloType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Gson's getAsString throws for JSON objects and arrays. Matching is case-sensitive:
            // "QUAD" misses the "quad" case and becomes DUO.
            String jsonAsStr = json.getAsString();
            switch (jsonAsStr) {
                case "pcslip": {
                    return TabloType.CLOUD;
                }
                case "duo": {
                    return TabloType.DUO;
                }
                case "gii": {
                    return TabloType.GII;
                }
                case "giv": {
                    return TabloType.GIV;
                }
                case "uno": {
                    return TabloType.UNO;
                }
                case "dual": {
                    return TabloType.DUAL;
                }
                case "hdmi": {
                    return TabloType.HDMI;
                }
                case "ngen": {
                    return TabloType.HDMI_ALTICAST_DUAL;
                }
                case "quad": {
                    return TabloType.QUAD;
                }
                case "hdmi4": {
                    return TabloType.HDMI4;
                }
                case "ngen4": {
                    return TabloType.HDMI_ALTICAST_QUAD;
                }
                default: {
                    return TabloType.DUO;
                }
            }
        }

    }
}
