/*
 * Turns the server-info JSON into a ServerInfoResponse whose tuner count and wifi flag sit at top
 * level rather than under the nested "model" object. Deserializer first lets Gson bind every
 * annotated field, including Model, and then copies Model's two values onto mTuners and mWifi,
 * which getTuners and hasWifi read. The other getters return what that first parse stored.
 */
package com.raltania.tablo.model.api.rest.server.responses;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class ServerInfoResponse {

    public static class Deserializer implements JsonDeserializer<ServerInfoResponse> {

        @Override
        public ServerInfoResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            // A plain Gson carries no registered adapters, so this nested parse binds fields by
            // reflection and does not call back into this Deserializer.
            final Gson gson = new Gson();
            final ServerInfoResponse serverInfoResponse = gson.fromJson(json, ServerInfoResponse.class);

            // getTuners and hasWifi return these copies, so without this step both would stay at
            // their defaults of 0 and false.
            serverInfoResponse.mTuners = serverInfoResponse.mModel.mTuners;
            serverInfoResponse.mWifi = serverInfoResponse.mModel.mWifi;

            return serverInfoResponse;

        }
    }

    /**
     * Gson writes these fields by reflection and only the Deserializer reads them.
     */
    @SuppressWarnings("unused")
    private static final class Model {

        @SerializedName ("tuners")
        private int mTuners;

        @SerializedName ("wifi")
        private boolean mWifi;
    }

    private final static String TAG = "ServerInfoResponse";

    @SerializedName ("model")
    private Model mModel;

    @SerializedName ("name")
    private String mName;

    @SerializedName ("timezone")
    private String mTimezone;

    @SerializedName ("local_address")
    private String mLocalAddress;

    @SerializedName ("version")
    private String mVersion;

    @SerializedName ("build_number")
    private int mBuildNumber;

    @SerializedName ("setup_completed")
    private boolean mSetupCompleted;

    private int mTuners;

    private boolean mWifi;

    public int getBuildNumber() {
        return mBuildNumber;
    }

    public String getLocalAddress() {
        return mLocalAddress;
    }

    public String getName() {
        return mName;
    }

    public boolean isSetupCompleted() {
        return mSetupCompleted;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getTuners() {
        return mTuners;
    }

    public boolean hasWifi() {
        return mWifi;
    }

}
