/*
 * Holds one scanned channel in display form, converted from the model's DiscoveredChannel by
 * fromDiscoveredChannel. Model values become view values on the way in: the number through
 * ChannelFormatter, the signal state through ChannelQuality, and the source and format by enum
 * constant name. Instances never change; withSelected makes the copy that selection toggling uses,
 * and equals and hashCode cover every field so list and state comparisons notice any change.
 */
package com.raltania.tablo.viewmodel.channelscan;

import com.raltania.tablo.model.objects.channelscan.DiscoveredChannel;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.Channel;
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

/**
 * One discovered channel of a scan, as listed for the user to select. Immutable.
 */
public final class ChannelViewData {

    public enum Source {
        OVER_THE_AIR_ATSC1,
        OVER_THE_AIR_ATSC3,
        NETWORK,
        LOCAST;

        /**
         * Maps by constant name: the model value needs a same-named constant here, or valueOf
         * throws IllegalArgumentException; a null source throws NullPointerException on name().
         */
        static Source fromChannelSource(Channel.Source source) {
            return valueOf(source.name());
        }
    }

    public enum DisplayFormat {
        HIGH_DEFINITION_1080("1080i"),
        HIGH_DEFINITION_720("720p"),
        STANDARD_DEFINITION("480i"),
        UNKNOWN("");

        private final String mTitle;

        DisplayFormat(String title) {
            mTitle = title;
        }

        /**
         * Builds a new LocalizedString from the stored title on each call.
         */
        public Localizable getLocalizedTitle() {
            return new LocalizedString(mTitle);
        }

        /**
         * A null model format becomes UNKNOWN; any other value maps by name and throws
         * IllegalArgumentException when no constant here has that name.
         */
        static DisplayFormat fromModel(com.raltania.tablo.model.objects.shared.DisplayFormat format) {
            return (format == null) ? UNKNOWN : valueOf(format.name());
        }
    }

    private final ObjectPath mPath;
    private final String mChannelNumber;
    private final String mCallSign;
    private final boolean mSelected;
    private final ChannelQuality mChannelQuality;
    private final Source mChannelSource;
    private final DisplayFormat mChannelDisplayFormat;

    private ChannelViewData(ObjectPath path,
                            String channelNumber,
                            String callSign,
                            boolean selected,
                            ChannelQuality channelQuality,
                            Source channelSource,
                            DisplayFormat channelDisplayFormat) {
        mPath = path;
        mChannelNumber = channelNumber;
        mCallSign = callSign;
        mSelected = selected;
        mChannelQuality = channelQuality;
        mChannelSource = channelSource;
        mChannelDisplayFormat = channelDisplayFormat;
    }

    /**
     * Takes the recorder's selection as the starting one; the user's flips are layered on later by
     * ViewData.withToggledChannels.
     */
    public static ChannelViewData fromDiscoveredChannel(DiscoveredChannel discoveredChannel) {
        final Channel channel = discoveredChannel.getChannel();
        return new ChannelViewData(
            discoveredChannel.getPath(),
            ChannelFormatter.formatChannelNumber(channel.getNumber()),
            channel.getCallSign(),
            discoveredChannel.isSelected(),
            ChannelQuality.fromSignalState(discoveredChannel.getSignalState()),
            Source.fromChannelSource(channel.getSource()),
            DisplayFormat.fromModel(channel.getFormat())
        );
    }

    /**
     * A copy with only the selection changed.
     */
    public ChannelViewData withSelected(boolean selected) {
        // Every other field is carried over, including the path that toggles are matched against.
        return new ChannelViewData(mPath, mChannelNumber, mCallSign, selected, mChannelQuality, mChannelSource, mChannelDisplayFormat);
    }

    public ObjectPath getPath() {
        return mPath;
    }

    public String getChannelNumber() {
        return mChannelNumber;
    }

    public String getCallSign() {
        return mCallSign;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public ChannelQuality getChannelQuality() {
        return mChannelQuality;
    }

    public Source getChannelSource() {
        return mChannelSource;
    }

    public DisplayFormat getChannelDisplayFormat() {
        return mChannelDisplayFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ChannelViewData that = (ChannelViewData) o;

        // All seven fields take part, so entries that differ only in selection are unequal, which
        // lets a toggle produce a ViewData that is unequal to the previous one.
        return mSelected == that.mSelected
            && mPath.equals(that.mPath)
            && mChannelNumber.equals(that.mChannelNumber)
            && mCallSign.equals(that.mCallSign)
            && mChannelQuality == that.mChannelQuality
            && mChannelSource == that.mChannelSource
            && mChannelDisplayFormat == that.mChannelDisplayFormat;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31, so equal objects get equal
        // hashes.
        int result = mPath.hashCode();
        result = 31 * result + mChannelNumber.hashCode();
        result = 31 * result + mCallSign.hashCode();
        result = 31 * result + (mSelected ? 1 : 0);
        result = 31 * result + mChannelQuality.hashCode();
        result = 31 * result + mChannelSource.hashCode();
        result = 31 * result + mChannelDisplayFormat.hashCode();
        return result;
    }
}
