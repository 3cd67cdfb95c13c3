/*
 * Parses the shared fields of a recorded show from two JSON objects. Identity, counts, keep
 * setting and user state come from the root, and the title and images come from the nested show
 * object the subclass passes in. Values are read through APIParser with the Gson context, and the
 * guide path and the three images are held as Optional. equals and hashCode cover all nine fields
 * and require the same concrete class. toString gives only the path and title.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.RecordedShowType;

/**
 * The fields every recorded show has: {path, guide_path?, show_counts, keep, user_info} on the root
 * and {title, images} in the nested object named after the kind ("series", "movie", "sport",
 * "program").
 */
public abstract class AbstractRecordedShow implements RecordedShowType {
    private final ObjectPath mPath;
    private final Optional<ObjectPath> mGuidePath;
    private final String mTitle;
    private final Optional<ImageInfo> mBackgroundImage;
    private final Optional<ImageInfo> mCoverImage;
    private final Optional<ImageInfo> mThumbnailImage;
    private final RecordedAiringCounts mShowCounts;
    private final KeepConfig mKeepConfig;
    private final RecordedShowUserInfo mUserInfo;

    /**
     * The show object must be the nested object for this kind, already taken out of the root by
     * the subclass.
     */
    AbstractRecordedShow(JsonObject root, JsonObject show, JsonDeserializationContext ctx) {
        mPath = APIParser.deserializeV1(ctx, root.get("path"), ObjectPath.class);
        mGuidePath = APIParser.deserializeOptional(ctx, root.get("guide_path"), ObjectPath.class);
        // The title is read directly. JsonObject.get returns null for an absent key, so a missing
        // title throws instead of yielding an empty title.
        mTitle = show.get("title").getAsString();
        // Each of the three images is optional on its own, so any mix of them may be present.
        mBackgroundImage = APIParser.deserializeOptional(ctx, show.get("background_image"), ImageInfo.class);
        mCoverImage = APIParser.deserializeOptional(ctx, show.get("cover_image"), ImageInfo.class);
        mThumbnailImage = APIParser.deserializeOptional(ctx, show.get("thumbnail_image"), ImageInfo.class);
        // The counts, keep setting and user info are read from the root, not from the nested show
        // object.
        mShowCounts = APIParser.deserializeV1(ctx, root.get("show_counts"), RecordedAiringCounts.class);
        mKeepConfig = APIParser.deserializeV1(ctx, root.get("keep"), KeepConfig.class);
        mUserInfo = APIParser.deserializeV1(ctx, root.get("user_info"), RecordedShowUserInfo.class);
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    @Override
    public Optional<ObjectPath> getGuidePath() {
        return mGuidePath;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Optional<ImageInfo> getBackgroundImage() {
        return mBackgroundImage;
    }

    @Override
    public Optional<ImageInfo> getCoverImage() {
        return mCoverImage;
    }

    @Override
    public Optional<ImageInfo> getThumbnailImage() {
        return mThumbnailImage;
    }

    @Override
    public RecordedAiringCounts getShowCounts() {
        return mShowCounts;
    }

    @Override
    public KeepConfig getKeepConfig() {
        return mKeepConfig;
    }

    @Override
    public RecordedShowUserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Subclasses compare their own fields after calling this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass keeps shows of different kinds unequal even when all nine fields
        // match.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractRecordedShow other = (AbstractRecordedShow) o;
        return mPath.equals(other.mPath) && mGuidePath.equals(other.mGuidePath) && mTitle.equals(other.mTitle)
                && mBackgroundImage.equals(other.mBackgroundImage) && mCoverImage.equals(other.mCoverImage)
                && mThumbnailImage.equals(other.mThumbnailImage) && mShowCounts.equals(other.mShowCounts)
                && mKeepConfig.equals(other.mKeepConfig) && mUserInfo.equals(other.mUserInfo);
    }

    @Override
    public int hashCode() {
        // This uses the same nine fields as equals, so equal shows hash alike.
        return HashUtil.combine(mPath.hashCode(), mGuidePath.hashCode(), mTitle.hashCode(), mBackgroundImage.hashCode(),
                mCoverImage.hashCode(), mThumbnailImage.hashCode(), mShowCounts.hashCode(), mKeepConfig.hashCode(),
                mUserInfo.hashCode());
    }

    @Override
    public String toString() {
        // A short form that leaves out the images, counts, keep setting and user info.
        return getClass().getSimpleName() + "(" + mPath + ", " + mTitle + ")";
    }
}
