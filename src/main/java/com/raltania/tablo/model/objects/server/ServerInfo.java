/*
 * Holds the recorder's identity and status as a value whose fields never change, built in two
 * ways. The nested Deserializer parses the server's JSON and fills defaults for members that may
 * be absent. The Parcel constructor rebuilds an instance from the flat form written by
 * writeToParcel, so it can pass between Android components. The nested Model, Product and
 * Availability types carry hardware details, product line and readiness. Equality and hashing
 * cover every field, while toString shows only the ID, name, version and availability.
 */
package com.raltania.tablo.model.objects.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;
import com.raltania.tablo.model.pvr.TabloType;

import java.lang.reflect.Type;

/**
 * The recorder's /server/info: identity, model, product, firmware version and availability.
 */
public final class ServerInfo implements ResourceType, Parcelable {

    private final String mServerID;
    private final String mName;
    private final Model mModel;
    private final Product mProduct;
    private final ServerVersion mVersion;
    /**
     * Firmware build number; 0 when the JSON has no "build_number".
     */
    private final int mBuild;
    private final String mVersionedDatasetToken;
    private final String mLocalAddress;
    private final boolean mSetupCompleted;
    private final Availability mAvailability;

    /**
     * Stores each argument as given; the Deserializer and the Parcel constructor both pass a value
     * for every field.
     */
    public ServerInfo(String serverID, String name, Model model, Product product, ServerVersion version,
                      int build, String versionedDatasetToken, String localAddress,
                      boolean setupCompleted, Availability availability) {
        mServerID = serverID;
        mName = name;
        mModel = model;
        mProduct = product;
        mVersion = version;
        mBuild = build;
        mVersionedDatasetToken = versionedDatasetToken;
        mLocalAddress = localAddress;
        mSetupCompleted = setupCompleted;
        mAvailability = availability;
    }

    @Override
    public ResourcePath getPath() {
        return ResourcePath.SERVER_INFO;
    }

    public String getServerID() {
        return mServerID;
    }

    public String getName() {
        return mName;
    }

    public Model getModel() {
        return mModel;
    }

    public Product getProduct() {
        return mProduct;
    }

    public ServerVersion getVersion() {
        return mVersion;
    }

    public int getBuild() {
        return mBuild;
    }

    /**
     * Changes whenever the server's data set is rebuilt, so cached data of another token is stale.
     */
    public String getVersionedDatasetToken() {
        return mVersionedDatasetToken;
    }

    /**
     * The same token, used to make image URLs of another data set differ.
     */
    public String getCacheToken() {
        return mVersionedDatasetToken;
    }

    public String getLocalAddress() {
        return mLocalAddress;
    }

    public boolean isSetupCompleted() {
        return mSetupCompleted;
    }

    public Availability getAvailability() {
        return mAvailability;
    }

    /**
     * 0 means the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Read back in the same order by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mServerID);
        dest.writeString(mName);
        // Model does not implement Parcelable, so it is flattened into three primitives: the type
        // by enum name, the tuner count, and the Wi-Fi flag as 1 or 0.
        dest.writeString(mModel.mType.name());
        dest.writeInt(mModel.mTuners);
        dest.writeInt(mModel.mWifiSupported ? 1 : 0);
        // Enums travel by name() and are read back with valueOf, so the written name must match a
        // constant of the same enum or reading throws IllegalArgumentException.
        dest.writeString(mProduct.name());
        // ServerVersion is written as a nested Parcelable; the reader passes its class loader so
        // that the class can be found.
        dest.writeParcelable(mVersion, 0);
        dest.writeInt(mBuild);
        dest.writeString(mVersionedDatasetToken);
        dest.writeString(mLocalAddress);
        dest.writeInt(mSetupCompleted ? 1 : 0);
        dest.writeString(mAvailability.name());
    }

    /**
     * Java evaluates arguments left to right, so the reads follow the written order; the three
     * Model values are read inside the Model constructor call at the same position where they were
     * written.
     */
    private ServerInfo(Parcel in) {
        this(in.readString(),
                in.readString(),
                new Model(TabloType.valueOf(in.readString()), in.readInt(), in.readInt() != 0),
                Product.valueOf(in.readString()),
                in.readParcelable(ServerVersion.class.getClassLoader()),
                in.readInt(),
                in.readString(),
                in.readString(),
                in.readInt() != 0,
                Availability.valueOf(in.readString()));
    }

    /**
     * Android uses this to rebuild instances from a parcel; newArray returns an array of the right
     * type when a parcel holds an array of these objects.
     */
    public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel in) {
            return new ServerInfo(in);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerInfo)) return false;
        ServerInfo other = (ServerInfo) o;
        // Product and availability are enums, so comparing by identity is enough for them.
        return mServerID.equals(other.mServerID)
                && mName.equals(other.mName)
                && mModel.equals(other.mModel)
                && mProduct == other.mProduct
                && mVersion.equals(other.mVersion)
                && mBuild == other.mBuild
                && mVersionedDatasetToken.equals(other.mVersionedDatasetToken)
                && mLocalAddress.equals(other.mLocalAddress)
                && mSetupCompleted == other.mSetupCompleted
                && mAvailability == other.mAvailability;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, using the build number as is and the
        // setup flag as 1 or 0.
        return HashUtil.combine(mServerID.hashCode(), mName.hashCode(), mModel.hashCode(), mProduct.hashCode(),
                mVersion.hashCode(), mBuild, mVersionedDatasetToken.hashCode(), mLocalAddress.hashCode(),
                mSetupCompleted ? 1 : 0, mAvailability.hashCode());
    }

    @Override
    public String toString() {
        return "ServerInfo(" + mServerID + ", " + mName + ", " + mVersion + ", " + mAvailability + ")";
    }

    /**
     * Hardware description: device type, number of tuners and Wi-Fi support.
     * ServerInfo.writeToParcel reads its private fields directly, which Java allows because the
     * class is nested.
     */
    public static final class Model {
        private final TabloType mType;
        private final int mTuners;
        private final boolean mWifiSupported;

        public Model(TabloType type, int tuners, boolean wifiSupported) {
            mType = type;
            mTuners = tuners;
            mWifiSupported = wifiSupported;
        }

        public TabloType getType() {
            return mType;
        }

        public int getTuners() {
            return mTuners;
        }

        public boolean isWifiSupported() {
            return mWifiSupported;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Model)) return false;
            Model other = (Model) o;
            return mType == other.mType && mTuners == other.mTuners && mWifiSupported == other.mWifiSupported;
        }

        @Override
        public int hashCode() {
            return HashUtil.combine(mType.hashCode(), mTuners, mWifiSupported ? 1 : 0);
        }

        public static final class Deserializer implements JsonDeserializer<Model> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public Model deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject object = json.getAsJsonObject();
                // The device type is parsed through the V1 helper; "tuners" is required, and a
                // missing "wifi" reads as false.
                final TabloType type = APIParser.deserializeV1(context, object.get("type"), TabloType.class);
                final int tuners = object.get("tuners").getAsInt();
                final boolean wifi = APIParser.deserializeOptional(context, object.get("wifi"), Boolean.class).or(false);
                return new Model(type, tuners, wifi);
            }
        }
    }

    /**
     * Wire values "tablo" and "tablo_hdmi"; any other is read as TABLO.
     */
    public enum Product {
        TABLO,
        TABLO_HDMI;

        public static final class Deserializer implements JsonDeserializer<Product> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public Product deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // The literal is compared first, so only the exact lowercase "tablo_hdmi" gives
                // TABLO_HDMI; the same word in capitals gives TABLO.
                return "tablo_hdmi".equals(json.getAsString()) ? TABLO_HDMI : TABLO;
            }
        }
    }

    /**
     * Wire values "ready", "software_updating" and "maintenance".
     */
    public enum Availability {
        READY,
        SOFTWARE_UPDATING,
        MAINTENANCE;

        /**
         * Only READY counts as available; SOFTWARE_UPDATING and MAINTENANCE both return false.
         */
        public boolean isAvailable() {
            return this == READY;
        }

        /**
         * Unlike Product, an unknown value is rejected: the JsonParseException fails the whole
         * ServerInfo parse. It is package-private and called by the Deserializer below.
         */
        static Availability fromJson(String value) {
            switch (value) {
                case "ready":
                    return READY;
                case "software_updating":
                    return SOFTWARE_UPDATING;
                case "maintenance":
                    return MAINTENANCE;
                default:
                    throw new JsonParseException("Unknown server availability: " + value);
            }
        }
    }

    /**
     * Product and availability may be missing from older firmware: they default to TABLO and READY.
     */
    public static final class Deserializer implements JsonDeserializer<ServerInfo> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ServerInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            final String serverID = object.get("server_id").getAsString();
            final String name = object.get("name").getAsString();
            final Model model = APIParser.deserializeV1(context, object.get("model"), Model.class);
            final Product product = APIParser.deserializeOptional(context, object.get("product"), Product.class).or(Product.TABLO);
            final ServerVersion version = APIParser.deserializeV1(context, object.get("version"), ServerVersion.class);
            // Build number and cache key become 0 and the empty string when absent, so
            // getVersionedDatasetToken and getCacheToken return the empty string rather than null.
            final int build = APIParser.deserializeOptional(context, object.get("build_number"), Integer.class).or(0);
            final String token = APIParser.deserializeOptional(context, object.get("cache_key"), String.class).or("");
            // "local_address" and "setup_completed" have no default: a missing member fails with a
            // NullPointerException.
            final String localAddress = object.get("local_address").getAsString();
            final boolean setupCompleted = object.get("setup_completed").getAsBoolean();
            // Availability is read as a raw string and mapped by fromJson only when present;
            // absence gives READY, while a present but unknown value throws.
            final Optional<String> availability = APIParser.deserializeOptional(context, object.get("availability"), String.class);
            return new ServerInfo(serverID, name, model, product, version, build, token, localAddress, setupCompleted,
                    availability.isPresent() ? Availability.fromJson(availability.get()) : Availability.READY);
        }
    }
}
