/*
 * Represents the guide data service from the account JSON. It carries only the shared selected and
 * active flags and has no details, so its details Optional is always absent.
 */
package com.raltania.tablo.model.objects.account.services;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class GuideDataServiceInfo extends ServiceInfo<Void> {

    public static final String JSON_KEY = "guide_data";

    public GuideDataServiceInfo(boolean selected, boolean active) {
        super(selected, active);
    }

    public static final class Deserializer implements JsonDeserializer<GuideDataServiceInfo> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public GuideDataServiceInfo deserialize(JsonElement json,
                                                Type typeOfT,
                                                JsonDeserializationContext context) throws JsonParseException {
            // Runs the shared check that rejects an active service that is not selected; any
            // details element in the JSON is ignored.
            AccountServiceJson basicJson = parseJson(context, JSON_KEY, json.getAsJsonObject());

            return new GuideDataServiceInfo(basicJson.selected,
                                            basicJson.active);
        }
    }
}
