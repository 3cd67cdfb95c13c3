/*
 * Holds one device entry read from JSON: a server ID, a name and an address, all immutable and all
 * compared in equals and hashCode, so devices can serve as set members or map keys. Instances come
 * only from the nested Gson deserializer, because the constructor is private.
 */
package com.raltania.tablo.model.association;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;

import java.lang.reflect.Type;

public final class ASDevice {
    private final String mServerID;
    private final String mName;
    private final String mAddress;

    private ASDevice(final String serverID, final String name, final String address) {
        mServerID = serverID;
        mName = name;
        mAddress = address;
    }

    public String getServerID() {
        return mServerID;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public int hashCode() {
        // Combines the hashes of the same three fields that equals compares, so equal devices
        // always hash alike; every field must be non-null or this throws.
        return HashUtil.combine(mServerID.hashCode(), mName.hashCode(), mAddress.hashCode());
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof is also false for null, so equals(null) returns false without a separate null
        // check.
        if (!(o instanceof ASDevice)) {
            return false;
        }
        final ASDevice other = (ASDevice) o;
        return mServerID.equals(other.mServerID)
                && mAddress.equals(other.mAddress)
                && mName.equals(other.mName);
    }

    @Override
    public String toString() {
        return "ASDevice(" + mServerID + ", " + mName + ", " + mAddress + ")";
    }

    public static final class Deserializer implements JsonDeserializer<ASDevice> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ASDevice deserialize(final JsonElement json,
                                    final Type typeOfT,
                                    final JsonDeserializationContext context) throws JsonParseException {
            // All three keys must be present, because Gson's get returns null for a missing key
            // and getAsString on it would throw; the address is taken from the private_ip key.
            final JsonObject jsonObject = json.getAsJsonObject();
            final String serverID = jsonObject.get("serverid").getAsString();
            final String name = jsonObject.get("name").getAsString();
            final String address = jsonObject.get("private_ip").getAsString();
            return new ASDevice(serverID, name, address);
        }
    }
}
