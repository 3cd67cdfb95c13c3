/*
 * Wraps a success flag and a list of ASDevice entries from a JSON response, built by the nested
 * Gson deserializer from the success and cpes keys.
 */
package com.raltania.tablo.model.association;

import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;
import java.util.List;

public final class IPInfo {
    /**
     * TypeToken keeps the generic element type that a plain List class literal would lose to
     * erasure, so the deserialized list holds ASDevice objects.
     */
    private static final Type ASDEVICE_LIST_TYPE = new TypeToken<List<ASDevice>>() {
    }.getType();

    private final boolean mSuccess;
    private final List<ASDevice> mDevices;

    private IPInfo(boolean success, final List<ASDevice> devices) {
        mSuccess = success;
        mDevices = devices;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public List<ASDevice> getDevices() {
        return mDevices;
    }

    public static final class Deserializer implements JsonDeserializer<IPInfo> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public IPInfo deserialize(final JsonElement json,
                                  final Type typeOfT,
                                  final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            final boolean success = jsonObject.get("success").getAsBoolean();
            if (success) {
                final List<ASDevice> devices = APIParser.deserializeV1(context, jsonObject.get("cpes"), ASDEVICE_LIST_TYPE);
                return new IPInfo(true, devices);
            }
            // A failed response gets an empty list rather than null, so getDevices can be iterated
            // for either outcome; the cpes key is read only on success.
            return new IPInfo(false, Lists.newArrayList());
        }
    }

}
