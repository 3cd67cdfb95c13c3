/*
 * Turns show option settings into Localizable text for display: keep rules, schedule offsets in
 * milliseconds, schedule rules, airing labels by show kind and channel short names. Most methods
 * pick a string resource for each case and, where a value is involved, combine a format resource
 * with LocalizedString pieces through LocalizedStringsFormatter. Enum values outside the handled
 * cases throw IllegalArgumentException rather than falling back to a default string.
 */
package com.raltania.tablo.viewmodel.common.options.show;

import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.types.ShowType;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;

/**
 * Utility class used to format show option values into readable user strings.
 */
public final class OptionDisplayFormatter {
    /**
     * Generate the user display string for the {@code KeepConfig}.
     */
    public static Localizable formattedKeepConfig(KeepConfig keepConfig, LocalizedString units) {
        Localizable valueString;

        switch (keepConfig.getRule()) {
            case NONE:
                valueString = new LocalizedString(R.string.common_auto);
                break;

            case COUNT: {
                LocalizedString format = new LocalizedString(R.string.show_options_keep_count_format);
                // A COUNT rule needs a count to be present; if the count is absent, Optional.get
                // throws IllegalStateException.
                int count = keepConfig.getCount().get();
                LocalizedString countString = new LocalizedString(String.valueOf(count));
                // The units object the caller passed in is changed in place, so the caller sees
                // its pluralize and capitalize flags afterwards. A count of 1 gives singular
                // units, while 0 or 5 give plural units.
                units.setPluralize(count != 1);
                units.setCapitalize(true);
                valueString = new LocalizedStringsFormatter(format, countString, units);
                break;
            }

            case ALL: {
                LocalizedString format = new LocalizedString(R.string.show_options_keep_all_format);
                units.setCapitalize(true);
                // ALL always uses capitalized plural units, and its format takes only the units,
                // with no count argument.
                units.setPluralize(true);
                valueString = new LocalizedStringsFormatter(format, units);
                break;
            }

            default: {
                String error = "Unknown KeepRule " + keepConfig.getRule();
                throw new IllegalArgumentException(error);
            }
        }

        return valueString;
    }

    /**
     * Generate the user display string from the time offset in milliseconds.
     */
    public static Localizable formattedOffset(long millis) {
        // A zero offset is shown as the on-time string rather than as a zero duration with a late
        // or early word.
        if (millis == 0) {
            return formattedOffsetOnTime();
        }

        // Only the magnitude is formatted, and the sign picks the word. For example, -300000
        // passes 300000 to the duration formatter and selects the early string, while 300000
        // selects late.
        String valueString = DisplayFormatter.formattedDurationMillis(Math.abs(millis));
        int unitID = R.string.common_late; // positive offset
        if (millis < 0) {
            unitID = R.string.common_early; // negative offset
        }

        LocalizedString format = new LocalizedString(R.string.show_options_schedule_offset_format);
        LocalizedString unitString = new LocalizedString(unitID);
        LocalizedString durationString = new LocalizedString(valueString);
        return new LocalizedStringsFormatter(format, durationString, unitString);
    }

    /**
     * Generate the user display string from the time offset in milliseconds for Airing Options.
     */
    public static Localizable formattedOffsetForLiveTVAiring(long millis) {
        if (millis == 0) {
            return formattedOffsetOnTime();
        }

        // Handles the sign the same way as formattedOffset, but shows it with a sign string
        // resource instead of a late or early word.
        String formattedDuration = DisplayFormatter.formattedDurationMillis(Math.abs(millis));
        int signID = R.string.common_positive_sign;
        if (millis < 0) {
            signID = R.string.common_negative_sign;
        }

        LocalizedString format = new LocalizedString(R.string.airing_options_schedule_offset_format);
        LocalizedString unitString = new LocalizedString(signID);
        LocalizedString durationString = new LocalizedString(formattedDuration);
        // The sign piece is passed before the duration here, the reverse of the argument order in
        // formattedOffset.
        return new LocalizedStringsFormatter(format, unitString, durationString);
    }

    /**
     * Get the string for the offset being on time.
     */
    public static Localizable formattedOffsetOnTime() {
        return new LocalizedString(R.string.show_options_offset_on_time);
    }

    /**
     * Generate the user display string for the {@code ShowScheduleInfo.ScheduleRule}.
     */
    public static Localizable formattedScheduleRule(ShowScheduleInfo.ScheduleRule rule) {
        Localizable rulePresentation;

        switch (rule) {
            case NONE:
                rulePresentation = new LocalizedString(R.string.show_options_schedule_rule_none);
                break;

            case NEW:
                rulePresentation = new LocalizedString(R.string.show_options_schedule_rule_new);
                break;

            case ALL:
                rulePresentation = new LocalizedString(R.string.show_options_schedule_rule_all);
                break;

            // Only NONE, NEW and ALL have strings; any other rule value throws.
            default:
                throw new IllegalArgumentException("Unknown ScheduleRule: " + rule);
        }

        return rulePresentation;
    }

    /**
     * Maps each guide or recorded show kind to an airing label. The guide and recorded variants of
     * the same kind get the same string, and manual programs get the generic airing label. Any
     * other path kind throws IllegalArgumentException.
     */
    public static LocalizedString airingLabelForShowType(ShowType show) {
        switch (show.getPath().getKind()) {
            case GUIDE_SERIES:
                return new LocalizedString(R.string.common_airing_episode);

            case GUIDE_MOVIE:
                return new LocalizedString(R.string.common_airing_movie);

            case GUIDE_SPORT:
                return new LocalizedString(R.string.common_airing_sport);

            case GUIDE_MANUAL_PROGRAM:
                return new LocalizedString(R.string.common_airing);

            case RECORDED_SERIES:
                return new LocalizedString(R.string.common_airing_episode);

            case RECORDED_MOVIE:
                return new LocalizedString(R.string.common_airing_movie);

            case RECORDED_SPORT:
                return new LocalizedString(R.string.common_airing_sport);

            case RECORDED_MANUAL_PROGRAM:
                return new LocalizedString(R.string.common_airing);

            default:
                throw new IllegalArgumentException("Unknown ShowType type: " + show.getPath());
        }
    }

    /**
     * Returns ChannelFormatter's short name for the channel without further changes.
     */
    public static Localizable formattedChannelNumber(GuideChannel channel) {
        return ChannelFormatter.formatChannelShortName(channel);
    }
}
