/*
 * Holds the localized texts for a show's recording-options screen and builds them through one of
 * two static factories: one for a guide show with an optional channel, one for a recorded show.
 * Each text is stored as a Localizable and turned into a string only when a Context is supplied,
 * as in localizedToString. The factories hand formatting to OptionDisplayFormatter. Where data is
 * missing they fall back to defaults: the NONE schedule rule, the "any channel" resource, or zero
 * or on-time offsets. Instances are immutable, and equals and hashCode compare all eight fields.
 */
package com.raltania.tablo.viewmodel.common.options.show;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;

import java.net.URL;

import javax.annotation.Nullable;

public final class ShowOptionsViewData {

    /**
     * Absent when the ImageURLGenerator produces no URL for the show's thumbnail.
     */
    private final Optional<URL> mBackgroundImageURL;

    private final Localizable mShowTitle;

    private final Localizable mShowScheduleRule;

    private final Localizable mKeepConfig;

    /**
     * Full channel-limit text; with a channel it is a resource template filled with the formatted
     * channel number, otherwise the "any channel" resource.
     */
    private final Localizable mChannelLimit;

    /**
     * Compact form of the channel limit, "major-minor name" when a channel is known, otherwise the
     * same "any channel" resource as the full form.
     */
    private final Localizable mChannelLimitShort;

    private final Localizable mStartOffset;

    private final Localizable mEndOffset;

    /**
     * Nothing here is null-checked, yet equals and hashCode dereference every field, so callers
     * pass non-null values and use Optional.absent() for a missing image.
     */
    public ShowOptionsViewData(Localizable showTitle,
                               Optional<URL> backgroundImageURL,
                               Localizable showScheduleRule,
                               Localizable keepConfig,
                               Localizable channelLimit,
                               Localizable channelLimitShort,
                               Localizable startOffset,
                               Localizable endOffset) {
        mShowTitle = showTitle;
        mBackgroundImageURL = backgroundImageURL;
        mShowScheduleRule = showScheduleRule;
        mKeepConfig = keepConfig;
        mChannelLimit = channelLimit;
        mChannelLimitShort = channelLimitShort;
        mStartOffset = startOffset;
        mEndOffset = endOffset;
    }

    public Localizable getChannelLimit() {
        return mChannelLimit;
    }

    public Localizable getChannelLimitShort() {
        return mChannelLimitShort;
    }

    public Localizable getShowTitle() {
        return mShowTitle;
    }

    public Optional<URL> getBackgroundImageURL() {
        return mBackgroundImageURL;
    }

    public Localizable getShowScheduleRule() {
        return mShowScheduleRule;
    }

    public Localizable getKeepConfig() {
        return mKeepConfig;
    }

    public Localizable getStartOffset() {
        return mStartOffset;
    }

    public Localizable getEndOffset() {
        return mEndOffset;
    }

    public String localizedToString(Context applicationContext) {
        final String title = mShowTitle.getLocalizedString(applicationContext);
        // Concatenating orNull() with "" prints an absent URL as the text "null" instead of
        // throwing.
        final String backgroundURL = mBackgroundImageURL.orNull() + "";
        final String schedule = mShowScheduleRule.getLocalizedString(applicationContext);
        final String channel = mChannelLimit.getLocalizedString(applicationContext);
        final String keep = mKeepConfig.getLocalizedString(applicationContext);
        final String start = mStartOffset.getLocalizedString(applicationContext);
        final String end = mEndOffset.getLocalizedString(applicationContext);
        return "ShowOptionsViewData(" +
                "title: '" + title + "', " +
                "backgroundURL: '" + backgroundURL + "', " +
                "schedule: '" + schedule + "', " +
                "channel: '" + channel +  "', " +
                "keep: '" + keep +  "', " +
                "start: '" + start +  "', " +
                "end: '" + end +  "', " +
                ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShowOptionsViewData that = (ShowOptionsViewData) o;

        // Compares the same eight fields that hashCode mixes, so equal objects always hash alike.
        if (!mShowTitle.equals(that.mShowTitle)) return false;
        if (!mBackgroundImageURL.equals(that.mBackgroundImageURL)) return false;
        if (!mShowScheduleRule.equals(that.mShowScheduleRule)) return false;
        if (!mKeepConfig.equals(that.mKeepConfig)) return false;
        if (!mChannelLimit.equals(that.mChannelLimit)) return false;
        if (!mChannelLimitShort.equals(that.mChannelLimitShort)) return false;
        if (!mStartOffset.equals(that.mStartOffset)) return false;
        return mEndOffset.equals(that.mEndOffset);

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold; the field order here fixes the hash value but does not
        // affect correctness.
        int result = mShowTitle.hashCode();
        result = 31 * result + mBackgroundImageURL.hashCode();
        result = 31 * result + mShowScheduleRule.hashCode();
        result = 31 * result + mKeepConfig.hashCode();
        result = 31 * result + mChannelLimit.hashCode();
        result = 31 * result + mChannelLimitShort.hashCode();
        result = 31 * result + mStartOffset.hashCode();
        result = 31 * result + mEndOffset.hashCode();
        return result;
    }

    /**
     * The optional channel drives both channel-limit texts. When optChannel is absent, each falls
     * back to createDefaultChannelLimit. Schedule rule and offsets come from the show's optional
     * schedule info.
     */
    public static ShowOptionsViewData createFromGuideShow(ImageURLGenerator imageURLGenerator,
                                                          GuideShow show,
                                                          Optional<GuideChannel> optChannel) {
        final Localizable title = new LocalizedString(show.getTitle());
        final Optional<URL> backgroundImageURL = imageURLGenerator.generate(show.getThumbnailImage());
        // Optional.transform passes only the present, non-null value to apply, so getScheduleRule
        // is called only when schedule info exists. Without it the rule shown is NONE.
        final Localizable scheduleRule = OptionDisplayFormatter
                .formattedScheduleRule(show.getScheduleInfo()
                        .transform(new Function<ShowScheduleInfo, ShowScheduleInfo.ScheduleRule>() {
                            @Nullable
                            @Override
                            public ShowScheduleInfo.ScheduleRule apply(@Nullable ShowScheduleInfo scheduleInfo) {
                                return scheduleInfo.getScheduleRule();
                            }
                        })
                        .or(ShowScheduleInfo.ScheduleRule.NONE));
        // The keep-config text is paired with an airing label chosen from the show's type.
        final Localizable keepConfig = OptionDisplayFormatter
                .formattedKeepConfig(show.getKeepConfig(), OptionDisplayFormatter.airingLabelForShowType(show));
        final Localizable channelLimit = optChannel
                .transform(new Function<GuideChannel, Localizable>() {
                    @Override
                    public Localizable apply(GuideChannel channel) {
                        // LocalizedStringsFormatter fills the template's placeholder with the
                        // formatted channel number once both are localized.
                        final LocalizedString template = new LocalizedString(
                                R.string.show_options_channel_limit_format);
                        final Localizable channelNumber = OptionDisplayFormatter.formattedChannelNumber(channel);
                        return new LocalizedStringsFormatter(template, channelNumber);
                    }
                })
                .or(createDefaultChannelLimit());

        final Localizable channelLimitShort = optChannel
                .transform(new Function<GuideChannel, Localizable>() {
                    @Override
                    public Localizable apply(GuideChannel channel) {
                        // The network name is preferred and the call sign is the fallback. For
                        // example, major 7, minor 2, no network and call sign X give "7-2 X".
                        final String net = channel.getNetwork().or(channel.getCallSign());
                        final String major = channel.getChannel().getMajor() + "-" + channel.getChannel().getMinor();
                        return new LocalizedString(major + " " + net);
                    }
                })
                .or(createDefaultChannelLimit());

        // Without schedule info the offsets default to source NONE with 0 ms start and end, so
        // both offset texts are formatted from zero.
        final ScheduleOffsets scheduleOffsets = show.getScheduleInfo()
                .transform(new Function<ShowScheduleInfo, ScheduleOffsets>() {
                    @Nullable
                    @Override
                    public ScheduleOffsets apply(@Nullable ShowScheduleInfo scheduleInfo) {
                        return scheduleInfo.getOffsets();
                    }
                })
                .or(new ScheduleOffsets(ScheduleOffsets.OffsetSource.NONE, 0L, 0L));

        // Offsets are in milliseconds and go through the same formatter for start and end.
        final Localizable startOffset = OptionDisplayFormatter.formattedOffset(scheduleOffsets.getStartMs());
        final Localizable endOffset = OptionDisplayFormatter.formattedOffset(scheduleOffsets.getEndMs());

        return new ShowOptionsViewData(title, backgroundImageURL, scheduleRule, keepConfig, channelLimit,
                channelLimitShort, startOffset, endOffset);
    }

    /**
     * A recorded show supplies no schedule rule, channel or offsets here. The rule is fixed to
     * NONE, both channel limits use the "any channel" text, and both offsets use the formatter's
     * on-time text rather than formattedOffset(0).
     */
    public static ShowOptionsViewData createFromRecordedShow(ImageURLGenerator imageURLGenerator,
                                                             RecordedShow show) {
        final Localizable title = new LocalizedString(show.getTitle());
        final Optional<URL> backgroundImageURL = imageURLGenerator.generate(show.getThumbnailImage());
        final Localizable scheduleRule = OptionDisplayFormatter
                .formattedScheduleRule(ShowScheduleInfo.ScheduleRule.NONE);
        final Localizable keepConfig = OptionDisplayFormatter
                .formattedKeepConfig(show.getKeepConfig(), OptionDisplayFormatter.airingLabelForShowType(show));
        final Localizable channelLimit = createDefaultChannelLimit();
        final Localizable channelLimitShort = createDefaultChannelLimit();
        final Localizable startOffset = OptionDisplayFormatter.formattedOffsetOnTime();
        final Localizable endOffset = OptionDisplayFormatter.formattedOffsetOnTime();
        return new ShowOptionsViewData(title, backgroundImageURL, scheduleRule, keepConfig, channelLimit,
                channelLimitShort, startOffset, endOffset);
    }

    /**
     * Shared by both factories for the full and short channel limit whenever no channel applies; a
     * new instance is built on each call.
     */
    private static Localizable createDefaultChannelLimit() {
        return new LocalizedString(R.string.show_options_channel_limit_any);
    }
}
