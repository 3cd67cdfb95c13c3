/*
 * Pairs a recording's object path with the Channel it was recorded from, and exposes that
 * Channel's call sign, number and network. The Deserializer reads the "path" and "channel" members
 * through APIParser.deserializeV1 and builds the instance from them. Equality and hashing combine
 * both fields, so two entries for the same channel with different paths are not equal.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.Channel;
import com.raltania.tablo.model.objects.shared.ChannelNumber;
import com.raltania.tablo.model.objects.types.ChannelType;

import java.lang.reflect.Type;

/**
 * The channel a recording was made from: {path, channel}; the accessors delegate to the Channel.
 */
public final class RecordedChannel implements ChannelType {

    private final ObjectPath mPath;
    private final Channel mChannel;

    public RecordedChannel(ObjectPath path, Channel channel) {
        mPath = path;
        mChannel = channel;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    @Override
    public Channel getChannel() {
        return mChannel;
    }

    /**
     * These getters delegate and keep no copies of the channel's values, so they always agree with
     * what getChannel() returns.
     */
    public String getCallSign() {
        return mChannel.getCallSign();
    }

    public ChannelNumber getNumber() {
        return mChannel.getNumber();
    }

    public Optional<String> getNetwork() {
        return mChannel.getNetwork();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordedChannel)) return false;
        RecordedChannel other = (RecordedChannel) o;
        // Both the path and the channel must match. The channel comparison depends on Channel's
        // own equals.
        return mPath.equals(other.mPath) && mChannel.equals(other.mChannel);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mPath.hashCode(), mChannel.hashCode());
    }

    @Override
    public String toString() {
        return "RecordedChannel(" + mPath + ", " + mChannel + ")";
    }

    public static final class Deserializer implements JsonDeserializer<RecordedChannel> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedChannel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            // Both members are read unconditionally, so "path" and "channel" must each be present
            // in the JSON object.
            final ObjectPath path = APIParser.deserializeV1(context, object.get("path"), ObjectPath.class);
            final Channel channel = APIParser.deserializeV1(context, object.get("channel"), Channel.class);
            return new RecordedChannel(path, channel);
        }
    }
}
