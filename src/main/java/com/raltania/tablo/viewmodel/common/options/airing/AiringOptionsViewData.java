/*
 * Immutable display data for the airing options screen: the show and airing titles, an optional
 * background image URL, and formatted start and end offsets. createFromGuideAiring builds it from
 * a guide airing, its show and an image URL generator. It fills a missing airing title with a
 * weekday title and missing schedule offsets with zero offsets. Equality and hashing cover all
 * five fields. toString and toLocalizedString share one layout, but the localized form resolves
 * each Localizable against a Context and prints a missing URL as null.
 */
package com.raltania.tablo.viewmodel.common.options.airing;

import android.content.Context;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.net.URL;

public final class AiringOptionsViewData {

    /**
     * All five fields are dereferenced by equals, hashCode and toLocalizedString, so none may be
     * null; an absent image is an absent Optional, not null.
     */
    private final Localizable mShowTitle;
    private final Localizable mAiringTitle;
    private final Optional<URL> mBackgroundImageURL;
    private final Localizable mStartOffset;
    private final Localizable mEndOffset;

    public AiringOptionsViewData(final Localizable showTitle,
                                 final Localizable airingTitle,
                                 final Optional<URL> backgroundImageURL,
                                 final Localizable startOffset,
                                 final Localizable endOffset) {
        mShowTitle = showTitle;
        mAiringTitle = airingTitle;
        mBackgroundImageURL = backgroundImageURL;
        mStartOffset = startOffset;
        mEndOffset = endOffset;
    }

    public Localizable getShowTitle() {
        return mShowTitle;
    }

    public Localizable getAiringTitle() {
        return mAiringTitle;
    }

    public Optional<URL> getBackgroundImageURL() {
        return mBackgroundImageURL;
    }

    public Localizable getStartOffset() {
        return mStartOffset;
    }

    public Localizable getEndOffset() {
        return mEndOffset;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AiringOptionsViewData that = (AiringOptionsViewData) o;

        if (!mShowTitle.equals(that.mShowTitle)) return false;

        if (!mAiringTitle.equals(that.mAiringTitle)) return false;

        // Guava Optional equality treats two absent values as equal and otherwise compares the
        // contained URLs.
        if (!mBackgroundImageURL.equals(that.mBackgroundImageURL)) return false;

        if (!mStartOffset.equals(that.mStartOffset)) return false;

        return mEndOffset.equals(that.mEndOffset);
    }

    @Override
    public int hashCode() {
        int result = mShowTitle.hashCode();

        result = 31 * result + mAiringTitle.hashCode();

        result = 31 * result + mBackgroundImageURL.hashCode();

        result = 31 * result + mStartOffset.hashCode();

        result = 31 * result + mEndOffset.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "AiringOptionsViewData(showTitle: '"
                + mShowTitle
                + "', title: '"
                + mAiringTitle
                + "', backgroundImageURL: '"
                + mBackgroundImageURL
                + "', startOffset: '"
                + mStartOffset
                + "', endOffset: '"
                + mEndOffset
                + "')";
    }

    /**
     * orNull yields null for an absent URL, which string concatenation renders as the text null.
     */
    public String toLocalizedString(final Context ctx) {
        return "AiringOptionsViewData(showTitle: '"
                + mShowTitle.getLocalizedString(ctx)
                + "', title: '"
                + mAiringTitle.getLocalizedString(ctx)
                + "', backgroundImageURL: '"
                + mBackgroundImageURL.orNull()
                + "', startOffset: '"
                + mStartOffset.getLocalizedString(ctx)
                + "', endOffset: '"
                + mEndOffset.getLocalizedString(ctx)
                + "')";
    }
    /**
     * Both the airing and the show must be non-null, since their titles, schedule info and
     * thumbnail are read without checks.
     */
    public static AiringOptionsViewData createFromGuideAiring(
            final ImageURLGenerator imageURLGenerator, final GuideAiring guideAiring, final GuideShow guideShow) {
        final Localizable showTitle = new LocalizedString(guideShow.getTitle());

        // Java evaluates the argument of or before the call, so the weekday default title is
        // computed even when the airing has its own title.
        final Localizable title =
                new LocalizedString(
                        guideAiring
                                .getTitle()
                                .or(createDefaultTitle(guideAiring)));

        final Optional<URL> backgroundImageURL =
                imageURLGenerator
                        .generate(guideShow.getThumbnailImage());

        // An airing with no schedule offsets is shown on time, as GuideAiring counts it.
        final ScheduleOffsets scheduleOffsets =
                guideAiring
                        .getScheduleInfo()
                        .getScheduleOffsets()
                        .or(new ScheduleOffsets(ScheduleOffsets.OffsetSource.NONE, 0L, 0L));

        // Both offsets come from millisecond values; for an airing with no offsets, the zero
        // fallback means formattedOffset receives 0 for start and for end.
        final Localizable startOffset =
                OptionDisplayFormatter.formattedOffset(scheduleOffsets.getStartMs());
        final Localizable endOffset =
                OptionDisplayFormatter.formattedOffset(scheduleOffsets.getEndMs());

        return new AiringOptionsViewData(showTitle, title, backgroundImageURL, startOffset, endOffset);
    }

    /**
     * Fallback title for airings without one, built by AiringDetailsFormatter from the airing
     * itself.
     */
    private static String createDefaultTitle(final GuideAiring guideAiring) {
        return AiringDetailsFormatter.weekdayTitleForAiring(guideAiring);
    }
}
