/*
 * Wraps the single channel scan info resource, whose only field is the optional path of the
 * committed scan. The Deserializer reads committed_scan through APIParser.deserializeOptional. The
 * resource always reports the fixed CHANNEL_SCAN_INFO path, whatever its content. Equality and
 * hashing depend only on that optional.
 */
package com.raltania.tablo.model.objects.channelscan;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;

/**
 * {@link ChannelScanInfo} is a representation of the channel scan info resource, holding the path
 * of the committed scan, if any.
 */
public class ChannelScanInfo implements ResourceType {

    // If this is absent, then there is no committed scan in the server yet.
    private final Optional<ObjectPath> mCommittedScan;

    /**
     * Delegates with an absent Optional, giving the same state as a server with no committed scan.
     */
    private ChannelScanInfo() {
        this(Optional.<ObjectPath>absent());
    }

    private ChannelScanInfo(Optional<ObjectPath> committedScan) {
        mCommittedScan = committedScan;
    }

    public Optional<ObjectPath> getCommittedScan() {
        return mCommittedScan;
    }

    @Override
    public ResourcePath getPath() {
        // The path is constant, so two instances can differ only in their committed scan.
        return ResourcePath.CHANNEL_SCAN_INFO;
    }

    @Override
    public int hashCode() {
        return mCommittedScan.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // instanceof also rejects null, and unlike the other model classes it accepts subclasses.
        if (!(object instanceof ChannelScanInfo)) {
            return false;
        }

        ChannelScanInfo that = (ChannelScanInfo) object;
        return this.mCommittedScan.equals(that.mCommittedScan);
    }

    @Override
    public String toString() {
        return "ChannelScanInfo(" + mCommittedScan.toString() + ")";
    }

    public static final class Deserializer implements JsonDeserializer<ChannelScanInfo> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ChannelScanInfo deserialize(JsonElement json,
                                           Type type,
                                           JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();

            // The field goes through deserializeOptional to produce an Optional, rather than being
            // read directly as in the other deserializers.
            Optional<ObjectPath> committedScan = APIParser.deserializeOptional(context, obj.get("committed_scan"), ObjectPath.class);

            return new ChannelScanInfo(committedScan);
        }
    }
}
