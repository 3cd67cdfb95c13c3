/*
 * Parses the shared fields of a recorded airing from its JSON root, handing each nested object to
 * APIParser through the Gson context. The subclass chooses which key holds the show path. equals
 * and hashCode cover all six fields, while toString prints only the path, video state and user
 * info. Equality requires the same concrete class, so two different kinds of recorded airing never
 * compare equal even when their fields match.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.RecordedAiringType;

/**
 * The fields every recorded airing has: {path, &lt;show path&gt;, airing_details, user_info,
 * video_details, snapshot_image?}; the show path key depends on the kind ("series_path",
 * "movie_path", "sport_path", "program_path").
 */
public abstract class AbstractRecordedAiring implements RecordedAiringType {
    private final ObjectPath mPath;
    private final ObjectPath mShowPath;
    private final RecordedAiringInfo mAiringInfo;
    private final RecordedAiringUserInfo mUserInfo;
    private final RecordedAiringVideoState mVideoState;
    private final Optional<ImageInfo> mSnapshotImage;

    /**
     * The constructor is package-private, so only subclasses in this package supply the show-path
     * key.
     */
    AbstractRecordedAiring(JsonObject root, String showPathKey, JsonDeserializationContext ctx) {
        mPath = APIParser.deserializeV1(ctx, root.get("path"), ObjectPath.class);
        mShowPath = APIParser.deserializeV1(ctx, root.get(showPathKey), ObjectPath.class);
        mAiringInfo = APIParser.deserializeV1(ctx, root.get("airing_details"), RecordedAiringInfo.class);
        mUserInfo = APIParser.deserializeV1(ctx, root.get("user_info"), RecordedAiringUserInfo.class);
        mVideoState = APIParser.deserializeV1(ctx, root.get("video_details"), RecordedAiringVideoState.class);
        // Only the snapshot image is read as Optional; the other five fields are read as required
        // values.
        mSnapshotImage = APIParser.deserializeOptional(ctx, root.get("snapshot_image"), ImageInfo.class);
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    @Override
    public ObjectPath getShowPath() {
        return mShowPath;
    }

    @Override
    public RecordedAiringInfo getAiringInfo() {
        return mAiringInfo;
    }

    @Override
    public RecordedAiringUserInfo getUserInfo() {
        return mUserInfo;
    }

    @Override
    public RecordedAiringVideoState getVideoState() {
        return mVideoState;
    }

    @Override
    public Optional<ImageInfo> getSnapshotImage() {
        return mSnapshotImage;
    }

    /**
     * Subclasses compare their own fields after calling this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof keeps equals symmetric between different
        // subclasses.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractRecordedAiring other = (AbstractRecordedAiring) o;
        return mPath.equals(other.mPath) && mShowPath.equals(other.mShowPath) && mAiringInfo.equals(other.mAiringInfo)
                && mUserInfo.equals(other.mUserInfo) && mVideoState.equals(other.mVideoState)
                && mSnapshotImage.equals(other.mSnapshotImage);
    }

    @Override
    public int hashCode() {
        // This uses the same six fields as equals, so equal objects hash alike.
        return HashUtil.combine(mPath.hashCode(), mShowPath.hashCode(), mAiringInfo.hashCode(), mUserInfo.hashCode(),
                mVideoState.hashCode(), mSnapshotImage.hashCode());
    }

    @Override
    public String toString() {
        // A short form that leaves out the show path, airing info and snapshot.
        return getClass().getSimpleName() + "(" + mPath + ", " + mVideoState + ", " + mUserInfo + ")";
    }
}
