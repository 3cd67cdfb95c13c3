package com.raltania.tablo.viewmodel.formatters;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.recorded.RecordedChannel;
import com.raltania.tablo.model.objects.shared.ChannelNumber;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.Locale;

/**
 * Builds channel labels from the number and either the network or the call sign. The network wins
 * whenever it is present.
 */
public final class ChannelFormatter {

    /**
     * Formats the channel name from its number and its network, falling back to the
     * call sign if no network is available.
     *
     * @param iChannel the GuideChannel to display
     * @return the channel name to display
     */
    public static Localizable formatChannelName(GuideChannel iChannel) {
        // The fallback happens in formatChannel: an absent network means the call sign is shown.
        return formatChannel(
                iChannel.getNumber(),
                iChannel.getCallSign(),
                iChannel.getNetwork()
        );
    }

    public static Localizable formatChannelName(RecordedChannel iChannel) {
        return formatChannel(
                iChannel.getNumber(),
                iChannel.getCallSign(),
                iChannel.getNetwork()
        );
    }

    /**
     * Formats the short channel name from its number and its network, falling back to the
     * call sign if no network is available.
     *
     * @param iChannel the GuideChannel to display
     * @return the short channel name to display
     */
    public static Localizable formatChannelShortName(GuideChannel iChannel) {
        return formatChannelShort(
                iChannel.getNumber(),
                iChannel.getCallSign(),
                iChannel.getNetwork()
        );
    }

    public static Localizable formatChannelShortName(RecordedChannel iChannel) {
        return formatChannelShort(
                iChannel.getNumber(),
                iChannel.getCallSign(),
                iChannel.getNetwork()
        );
    }

    /**
     * Formats the channel number as "x-y" where "x" is the major channel number and
     * "y" is the minor channel number.
     * @param iChannel the RecordedChannel to display
     * @return the formatted channel number to display
     */
    public static Localizable formatChannelNumber(RecordedChannel iChannel) {
        // The localized number variants use the default locale, which may render digits in that
        // locale's script. formatChannelNumber(ChannelNumber) passes no explicit locale.
        return new LocalizedString(
                String.format(Locale.getDefault(), "%d-%d",
                        iChannel.getNumber().getMajor(),
                        iChannel.getNumber().getMinor()
                )
        );
    }

    public static Localizable formatChannelNumber(GuideChannel iChannel) {
        return new LocalizedString(
                String.format(Locale.getDefault(), "%d-%d",
                        iChannel.getNumber().getMajor(),
                        iChannel.getNumber().getMinor()
                )
        );
    }

    public static Localizable formatChannel(ChannelNumber iNumber, String iCallSign) {
        // With no network given, the label always shows the call sign.
        return formatChannel(iNumber, iCallSign, Optional.<String>absent());
    }

    public static Localizable formatChannel(
            ChannelNumber iNumber,
            String iCallSign,
            Optional<String> iNetwork) {
        String number = formatChannelNumber(iNumber);
        // Optional.or returns the network when present, else the call sign. For example, network
        // "PBS" with call sign "WXYZ" shows "PBS".
        String callSign = iNetwork.or(iCallSign);

        return new LocalizedString(R.string.channel_name_format,
                number,
                callSign
        );
    }

    public static Localizable formatChannelShort(ChannelNumber iNumber, String iCallSign) {
        return formatChannelShort(iNumber, iCallSign, Optional.<String>absent());
    }

    public static Localizable formatChannelShort(
            ChannelNumber iNumber,
            String iCallSign,
            Optional<String> iNetwork) {
        String number = formatChannelNumber(iNumber);
        String callSign = iNetwork.or(iCallSign);

        // This uses the short-name resource with the same two arguments, number then name.
        return new LocalizedString(R.string.channel_short_name_format,
                number,
                callSign);
    }

    public static String formatChannelNumber(ChannelNumber iNumber) {
        // Formats major then minor, for example major 7 and minor 2 give "7-2". Negative parts
        // would appear with their own minus sign, such as "7--1".
        return String.format("%d-%d", iNumber.getMajor(), iNumber.getMinor());
    }

}
