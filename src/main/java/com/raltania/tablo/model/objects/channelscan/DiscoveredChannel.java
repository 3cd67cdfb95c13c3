/*
 * Holds one channel found by a scan: its object path, optional physical channel path, the
 * selected, recommended and new flags, the wrapped Channel and its signal state. Instances are
 * immutable; withSelection and withToggledSelection return a copy that differs only in the
 * selected flag, so callers replace the old instance rather than change it. The Deserializer reads
 * the flags directly, parses the physical path string itself, and deserializes the channel through
 * APIParser. It takes the signal state from strength when present, otherwise from signal_state,
 * and wraps any failure in those later steps as a JsonParseException.
 */
package com.raltania.tablo.model.objects.channelscan;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.Channel;
import com.raltania.tablo.model.objects.shared.SignalState;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.lang.reflect.Type;

/**
 * This is a wrapper object for {@link Channel}. Since channel scanning needs to give user a
 * way to override what channels they want, and use some of the extra fields provided by channel
 * scans, this needs to be its own object.
 */
public class DiscoveredChannel implements ObjectType {

    private final ObjectPath mPath;

    /**
     * Absent only when physical_channel_path is an explicit JSON null.
     */
    private final Optional<ObjectPath> mPhysicalChannel;

    private final boolean mSelected;
    private final boolean mRecommended;
    private final boolean mIsNew;

    private final Channel mChannel;
    private final SignalState mSignalState;

    public static DiscoveredChannel withToggledSelection(DiscoveredChannel toggledChannel) {
        // A channel with mSelected true yields a copy with false; the argument itself is left
        // unchanged.
        return withSelection(toggledChannel, !toggledChannel.mSelected);
    }

    public static DiscoveredChannel withSelection(DiscoveredChannel channelToChange, boolean selection) {
        // Every field except the selection is passed by reference, including mChannel and
        // mSignalState.
        return new DiscoveredChannel(
                channelToChange.mPath,
                channelToChange.mPhysicalChannel,
                selection,
                channelToChange.mRecommended,
                channelToChange.mIsNew,
                channelToChange.mChannel,
                channelToChange.mSignalState
        );
    }


    private DiscoveredChannel(ObjectPath path,
                              Optional<ObjectPath> physicalChannel,
                              boolean selected,
                              boolean recommended,
                              boolean isNew,
                              Channel channel,
                              SignalState signalState) {
        mPath = path;
        mPhysicalChannel = physicalChannel;

        mSelected = selected;
        mRecommended = recommended;
        mIsNew = isNew;

        mChannel = channel;
        mSignalState = signalState;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public SignalState getSignalState() {
        return mSignalState;
    }

    public Optional<ObjectPath> getPhysicalChannel() {
        return mPhysicalChannel;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isRecommended() {
        return mRecommended;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public static final class Deserializer implements JsonDeserializer<DiscoveredChannel> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public DiscoveredChannel deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();

            ObjectPath path = APIParser.deserializeV1(context, obj.get("path"), ObjectPath.class);
            // These reads sit outside the try, so a missing key here fails with the raw exception
            // rather than a JsonParseException.
            boolean selected = obj.get("selected").getAsBoolean();
            boolean isRecommended = obj.get("recommended").getAsBoolean();
            boolean isNew = obj.get("new").getAsBoolean();

            JsonElement physicalPathElement = obj.get("physical_channel_path");

            try {
                Optional<ObjectPath> physicalChannelPath;

                // Only an explicit JSON null gives absent; a missing key leaves a Java null, which
                // is not a JsonNull, so getAsString throws and the exception is wrapped below.
                if (physicalPathElement instanceof JsonNull) {
                    physicalChannelPath = Optional.absent();
                } else {
                    physicalChannelPath = Optional.of(ObjectPath.parse(physicalPathElement.getAsString()));
                }

                Channel channel = APIParser.deserializeV1(context, obj.get("channel"), Channel.class);

                // strength wins when both keys exist, and signal_state is consulted only when
                // strength is missing.
                String signalStateString =
                        obj.has("strength")
                                ? obj.get("strength").getAsString()
                                : obj.get("signal_state").getAsString();
                SignalState signalState = SignalState.valueFor(signalStateString);

                DiscoveredChannel discoveredChannel = new DiscoveredChannel(
                        path,
                        physicalChannelPath,
                        selected,
                        isRecommended,
                        isNew,
                        channel,
                        signalState
                );

                return discoveredChannel;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }
    }
}
