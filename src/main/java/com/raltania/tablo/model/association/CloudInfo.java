/*
 * Models the outcome of a cloud lookup as either Success, which carries a server ID, host, name
 * and three ports, or Failed, which carries nothing. The private constructor keeps the subclasses
 * to these two nested classes, so isSuccess is enough to tell them apart. The nested Gson
 * deserializer builds the matching variant from a JSON object, and its success flag decides
 * whether the other fields are read.
 */
package com.raltania.tablo.model.association;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;

public abstract class CloudInfo {

    private CloudInfo() {
    }

    public boolean isSuccess() {
        return this instanceof Success;
    }

    /**
     * Unchecked cast whose target type comes from the caller's assignment; because of erasure,
     * assigning a Failed to a Success variable throws ClassCastException at the call site, not
     * here, so check isSuccess before casting.
     */
    public <T extends CloudInfo> T cast() {
        return (T) this;
    }

    public static final class Success extends CloudInfo {
        private final String mServerID;
        private final String mHostAddress;
        private final String mServerName;
        private final int mApiPort;
        private final int mMediaPort;
        private final int mOpenApiPort;

        /**
         * Private so that only the deserializer below creates successful results; every field is
         * fixed at construction.
         */
        private Success(
                final String serverID,
                final String hostAddress,
                final String serverName,
                final int apiPort,
                final int mediaPort,
                final int openApiPort) {
            super();
            mServerID = serverID;
            mHostAddress = hostAddress;
            mServerName = serverName;
            mApiPort = apiPort;
            mMediaPort = mediaPort;
            mOpenApiPort = openApiPort;
        }

        public String getServerID() {
            return mServerID;
        }

        public String getHostAddress() {
            return mHostAddress;
        }

        public String getServerName() {
            return mServerName;
        }

        public int getApiPort() {
            return mApiPort;
        }

        public int getMediaPort() {
            return mMediaPort;
        }

        public int getOpenApiPort() {
            return mOpenApiPort;
        }

        @Override
        public String toString() {
            return "CloudInfo(" + mServerID + ", " + mHostAddress + ", '" + mServerName + "', apiPort: " + mApiPort + ", openApiPort: " + mOpenApiPort + ", mediaPort: " + mMediaPort + ")";
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            // Equality requires the exact same class and all six fields equal, and hashCode uses
            // the same fields.
            if (o == null || getClass() != o.getClass()) return false;

            final Success success = (Success) o;

            if (mApiPort != success.mApiPort) return false;
            if (mMediaPort != success.mMediaPort) return false;
            if (mOpenApiPort != success.mOpenApiPort) return false;
            if (!mServerID.equals(success.mServerID)) return false;
            if (!mHostAddress.equals(success.mHostAddress)) return false;
            return mServerName.equals(success.mServerName);

        }

        @Override
        public int hashCode() {
            int result = mServerID.hashCode();
            result = 31 * result + mHostAddress.hashCode();
            result = 31 * result + mServerName.hashCode();
            result = 31 * result + mApiPort;
            result = 31 * result + mMediaPort;
            result = 31 * result + mOpenApiPort;
            return result;
        }
    }

    /**
     * Variant with no data, returned when the response's success flag is false.
     */
    public static final class Failed extends CloudInfo {
        public Failed() {
            super();
        }
    }

    public static final class Deserializer implements JsonDeserializer<CloudInfo> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public CloudInfo deserialize(final JsonElement json,
                                     final Type type,
                                     final JsonDeserializationContext deserializationContext) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            final Boolean success = APIParser.deserializeV1(deserializationContext,
                    jsonObject.get("success"),
                    Boolean.class);
            // When success is false, the remaining keys are not read at all, so a failed response
            // may leave them out.
            if (!success) {
                return new CloudInfo.Failed();
            }

            // The keys server_id, name, host, api_port, open_api_port and media_port are the wire
            // format; each value is converted through APIParser.deserializeV1 with the same
            // context.
            final String serverID = APIParser.deserializeV1(deserializationContext,
                    jsonObject.get("server_id"),
                    String.class);
            final String serverName = APIParser.deserializeV1(deserializationContext,
                    jsonObject.get("name"),
                    String.class);
            final String host = APIParser.deserializeV1(deserializationContext,
                    jsonObject.get("host"),
                    String.class);

            final int apiPort = APIParser.deserializeV1(deserializationContext,
                    jsonObject.get("api_port"),
                    Integer.class);

            final int openApiPort = APIParser.deserializeV1(deserializationContext,
                    jsonObject.get("open_api_port"),
                    Integer.class);

            final int mediaPort = APIParser.deserializeV1(deserializationContext,
                    jsonObject.get("media_port"),
                    Integer.class);
            // The constructor order is serverID, host, serverName, apiPort, mediaPort,
            // openApiPort, which differs from the order the keys are read above; the three ports
            // share one type, so keep these positions aligned when editing.
            return new CloudInfo.Success(serverID, host, serverName, apiPort, mediaPort, openApiPort);
        }
    }

}
