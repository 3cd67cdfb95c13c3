/*
 * Holds one guide airing and its show as final fields that live TV schedule views can read without
 * going back to the guide model. The constructor copies every value from a GuideAiring and a
 * GuideShow once, and the getters only return what was stored. Two instances are equal only when
 * all thirteen fields match. match() treats them as the same item whenever the airing path and
 * show path agree, so a change to any other field never alters identity.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.google.common.base.Optional;
import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;

import java.util.Date;

/**
 * Immutable POJO that contains fields only used for live tv
 */

public final class AiringData implements Matchable<AiringData> {
    /**
     * Identity key used by match(), together with mShowPath.
     */
    final private ObjectPath mAiringPath;
    final private ObjectPath mShowPath;
    final private ObjectPath mChannelPath;
    final private String mShowTitle;
    /**
     * Absent when the airing has no title of its own, and kept apart from mShowTitle, which comes
     * from the show.
     */
    final private Optional<String> mAiringTitle;
    final private AiringScheduleState mAiringScheduleState;
    final private Qualifiers mQualifiers;
    final private Date mStartDate;
    final private Date mEndDate;
    final private long mDurationMillis;
    final private String mDescription;
    final private Optional<ImageInfo> mThumbnailImage;
    final private Optional<ScheduleOffsets> mOffsets;

    public AiringData(GuideAiring guideAiring, GuideShow show) {
        mAiringPath = guideAiring.getPath();
        mShowPath = show.getPath();
        mChannelPath = guideAiring.getAiringInfo().getChannelPath();
        mShowTitle = show.getTitle();
        mAiringTitle = guideAiring.getTitle();
        // Schedule state and qualifiers are converted here from the raw guide objects, so later
        // readers get the viewmodel types rather than the guide's own.
        mAiringScheduleState = AiringScheduleState.fromAiringSchedule(guideAiring.getScheduleInfo());
        mQualifiers = Qualifiers.fromAiringQualifiers(guideAiring.getQualifiers());
        mStartDate = guideAiring.getAiringInfo().getAirDate();
        mEndDate = guideAiring.getAiringInfo().getEndDate();
        mDurationMillis = guideAiring.getAiringInfo().getDurationMillis();
        // A missing description is stored as an empty string, so getDescription, equals and
        // hashCode never deal with an absent value.
        mDescription = guideAiring.getDescription().or("");
        mThumbnailImage = show.getThumbnailImage();
        // Taken from the same schedule info that produced mAiringScheduleState, so the two
        // describe the same schedule.
        mOffsets = guideAiring.getScheduleInfo().getScheduleOffsets();
    }

    public String getShowTitle() {
        return mShowTitle;
    }

    public Optional<String> getAiringTitle() {
        return mAiringTitle;
    }

    public AiringScheduleState getAiringScheduleState() {
        return mAiringScheduleState;
    }

    public Qualifiers getQualifiers() {
        return mQualifiers;
    }

    public String getDescription() {
        return mDescription;
    }

    public ObjectPath getAiringPath() {
        return mAiringPath;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public ObjectPath getShowPath() {
        return mShowPath;
    }

    public ObjectPath getChannelPath() {
        return mChannelPath;
    }

    public Optional<ScheduleOffsets> getOffsets() {
        return mOffsets;
    }

    public Optional<ImageInfo> getThumbnailImage() {
        return mThumbnailImage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AiringData that = (AiringData) o;

        // Every field takes part, and object fields are dereferenced without null checks, so they
        // must be non-null. The schedule state is compared by reference with !=, and the dates use
        // Date.equals, which compares millisecond times.
        if (mDurationMillis != that.mDurationMillis) return false;
        if (!mShowTitle.equals(that.mShowTitle)) return false;
        if (!mAiringTitle.equals(that.mAiringTitle)) return false;
        if (mAiringScheduleState != that.mAiringScheduleState) return false;
        if (!mQualifiers.equals(that.mQualifiers)) return false;
        if (!mAiringPath.equals(that.mAiringPath)) return false;
        if (!mShowPath.equals(that.mShowPath)) return false;
        if (!mChannelPath.equals(that.mChannelPath)) return false;
        if (!mStartDate.equals(that.mStartDate)) return false;
        if (!mEndDate.equals(that.mEndDate)) return false;
        if (!mDescription.equals(that.mDescription)) return false;
        if (!mThumbnailImage.equals(that.mThumbnailImage)) return false;
        return mOffsets.equals(that.mOffsets);
    }

    @Override
    public int hashCode() {
        // Uses the same thirteen fields as equals, so equal instances hash alike. Each step
        // multiplies the running value by 31 before adding the next field's hash.
        int result = mShowTitle.hashCode();
        result = 31 * result + mAiringTitle.hashCode();
        result = 31 * result + mAiringScheduleState.hashCode();
        result = 31 * result + mQualifiers.hashCode();
        result = 31 * result + mAiringPath.hashCode();
        result = 31 * result + mShowPath.hashCode();
        result = 31 * result + mChannelPath.hashCode();
        result = 31 * result + mStartDate.hashCode();
        result = 31 * result + mEndDate.hashCode();
        // Folds the long into an int by XORing its high and low 32 bits. For a 30-minute airing,
        // 1800000 ms fits in the low half, so the high half is 0 and the term is 1800000.
        result = 31 * result + (int) (mDurationMillis ^ (mDurationMillis >>> 32));
        result = 31 * result + mDescription.hashCode();
        result = 31 * result + mThumbnailImage.hashCode();
        result = 31 * result + mOffsets.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints only the airing path and show title, which is enough to tell items apart without
        // dumping every field.
        return "AiringData(" + mAiringPath + ", title='" + mShowTitle + "')";
    }

    @Override
    public MatchResult match(AiringData other) {
        // Identity rests on the airing path and show path alone. If either differs the two are
        // distinct items; otherwise the full comparison is left to sameIdentityCompare.
        if (!mAiringPath.equals(other.mAiringPath) ||
                !mShowPath.equals(other.mShowPath)) {
            return MatchResult.DIFFERENT_IDENTITY;
        } else {
            return MatchResult.sameIdentityCompare(this, other);
        }
    }
}
