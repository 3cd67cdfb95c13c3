/*
 * Represents a channel as listed in the guide by pairing the channel's object path with its shared
 * Channel record. Call sign, number, network and format are all delegated to that Channel.
 * Instances are created only by the nested Gson deserializer, and CHANNEL_COMPARATOR sorts them by
 * channel number.
 */
package com.raltania.tablo.model.objects.guide;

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
import com.raltania.tablo.model.objects.shared.DisplayFormat;
import com.raltania.tablo.model.objects.types.ChannelType;

import java.lang.reflect.Type;
import java.util.Comparator;

public class GuideChannel implements ChannelType {
    
    /**
     * Compares only the channel numbers, through ChannelNumber.COMPARATOR. Two channels with
     * different paths but equal numbers therefore compare as 0 even though equals returns false,
     * so a sorted set built on this comparator would keep only one of them.
     */
    public static final Comparator<GuideChannel> CHANNEL_COMPARATOR = new CompareChannel();
    
    private static final class CompareChannel implements Comparator<GuideChannel> {
        @Override
        public int compare(final GuideChannel o1, final GuideChannel o2) {
            return ChannelNumber.COMPARATOR.compare(o1.getNumber(), o2.getNumber());
        }
    }

    private final ObjectPath mPath;
    private final Channel mChannel;

    private GuideChannel(final ObjectPath path, final Channel channel) {
        mPath = path;
        mChannel = channel;
    }
    
    @Override 
    public ObjectPath getPath() {
        return mPath;
    }
    
    public String getCallSign() {
        return mChannel.getCallSign();
    }
    
    @Override
    public Channel getChannel() {
        return mChannel;
    }

    public ChannelNumber getNumber() {
        return mChannel.getNumber();
    }

    public Optional<String> getNetwork() {
        return mChannel.getNetwork();
    }
    
    public DisplayFormat getFormat() {
        return mChannel.getFormat();
    }

    @Override 
    public int hashCode() {
        // Combines the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return HashUtil.combine(mPath.hashCode(), mChannel.hashCode());
    }

    @Override 
    public boolean equals(final Object o) {
        // instanceof rejects null and also accepts subclasses of GuideChannel.
        if (!(o instanceof GuideChannel)) {
            return false;
        }
        final GuideChannel b = (GuideChannel)o;
        return mPath.equals(b.mPath) && mChannel.equals(b.mChannel);
    }
    
    @Override
    public String toString() {
        return "GuideChannel(" + mPath + ", " + mChannel + ")";
    }
    
    public static final class Deserializer implements JsonDeserializer<GuideChannel> {
        public static final Deserializer INSTANCE = new Deserializer();
        
        @Override 
        public GuideChannel deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            // Both fields come from the top-level "path" and "channel" keys; json must be a JSON
            // object, or getAsJsonObject throws IllegalStateException.
            final ObjectPath path = APIParser.deserializeV1(context, jsonObject.get("path"), ObjectPath.class);
            final Channel channel = APIParser.deserializeV1(context, jsonObject.get("channel"), Channel.class);
            return new GuideChannel(path, channel);
        }
    }
}
