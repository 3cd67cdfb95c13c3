/*
 * Builds one recorded airing from JSON whose layout depends on the kind of recording. The
 * deserializer parses the object path first; its kind selects the key of the show path and the key
 * of a nested object holding title, description, episode and season numbers. That nested object
 * may be missing, and then all four stay absent. Airing details, user info and video details are
 * required sub-objects parsed by their own deserializers, while the snapshot image is optional.
 * Equals and hashCode cover every field except the show path.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.RecordedAiringType;

import java.lang.reflect.Type;

public final class RecordedAiring implements RecordedAiringType {

    private final ObjectPath                 mPath;
    private final ObjectPath                 mShowPath;
    private final Optional<String>           mTitle;
    private final Optional<String>           mDescription;
    private final Optional<Integer>          mEpisodeNumber;
    private final Optional<Integer>          mSeasonNumber;
    private final RecordedAiringInfo         mAiringInfo;
    private final RecordedAiringVideoState   mVideoState;
    private final Optional<ImageInfo>        mSnapshotImage;
    private final RecordedAiringUserInfo     mUserInfo;

    /**
     * Private, so instances come only from Deserializer. No argument is checked here.
     */
    private RecordedAiring(final ObjectPath path,
                           final ObjectPath showPath,
                           final Optional<String> title,
                           final Optional<String> description,
                           final Optional<Integer> episodeNumber,
                           final Optional<Integer> seasonNumber,
                           final RecordedAiringInfo airingInfo,
                           final RecordedAiringVideoState videoState,
                           final Optional<ImageInfo> snapshotImage,
                           final RecordedAiringUserInfo userInfo) {
        mPath = path;
        mShowPath = showPath;
        mTitle = title;
        mDescription = description;
        mEpisodeNumber = episodeNumber;
        mSeasonNumber = seasonNumber;
        mAiringInfo = airingInfo;
        mVideoState = videoState;
        mSnapshotImage = snapshotImage;
        mUserInfo = userInfo;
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
    public RecordedAiringVideoState getVideoState() {
        return mVideoState;
    }

    @Override
    public Optional<ImageInfo> getSnapshotImage() {
        return mSnapshotImage;
    }

    @Override
    public RecordedAiringUserInfo getUserInfo() {
        return mUserInfo;
    }

    public Optional<String> getTitle() {
        return mTitle;
    }

    public Optional<String> getDescription() {
        return mDescription;
    }

    public Optional<Integer> getEpisodeNumber() {
        return mEpisodeNumber;
    }

    public Optional<Integer> getSeasonNumber() {
        return mSeasonNumber;
    }

    /**
     * Combines the hashes of the same nine fields that equals compares, so equal airings hash
     * alike.
     */
    @Override
    public int hashCode() {
        return HashUtil.combine(
                mPath.hashCode(),
                mUserInfo.hashCode(),
                mVideoState.hashCode(),
                mSnapshotImage.hashCode(),
                mAiringInfo.hashCode(),
                mTitle.hashCode(),
                mDescription.hashCode(),
                mEpisodeNumber.hashCode(),
                mSeasonNumber.hashCode()
        );
    }

    @Override
    public boolean equals(final Object that) {
        // The class is final, so this instanceof test only ever accepts RecordedAiring itself.
        if (!(that instanceof RecordedAiring)) {
            return false;
        }
        final RecordedAiring other = (RecordedAiring) that;
        return mPath.equals(other.mPath) &&
               mUserInfo.equals(other.mUserInfo) &&
               mVideoState.equals(other.mVideoState) &&
               mSnapshotImage.equals(other.mSnapshotImage) &&
               mAiringInfo.equals(other.mAiringInfo) &&
               mTitle.equals(other.mTitle) &&
               mDescription.equals(other.mDescription) &&
               mEpisodeNumber.equals(other.mEpisodeNumber) &&
               mSeasonNumber.equals(other.mSeasonNumber);
    }

    @Override
    public String toString() {
        // Shows only the path, video state and user info, not every field.
        return "RecordedAiring(" + mPath + ", " + mVideoState + ", " + mUserInfo + ")";
    }

    public static final class Deserializer implements JsonDeserializer<RecordedAiring> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedAiring deserialize(final JsonElement json,
                                          final Type type,
                                          final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();

            final ObjectPath path = APIParser.deserializeV1(context, object.get("path"), ObjectPath.class);
            // Needs the path parsed first, because its kind picks the key. Example: a
            // RECORDED_SPORT_EVENT path reads "sport_path", a RECORDED_EPISODE path reads
            // "series_path".
            final ObjectPath showPath = APIParser.deserializeV1(context, object.get(inferShowPathKey(path)), ObjectPath.class);

            // These start absent and are replaced only when the nested data object is present.
            Optional<String> title = Optional.absent();
            Optional<String> description = Optional.absent();
            Optional<Integer> episodeNumber = Optional.absent();
            Optional<Integer> seasonNumber = Optional.absent();

            // Some recorded airings lack this data
            final Optional<JsonElement> optionalElement = APIParser.deserializeOptional(context, object.get(inferObjectKey(path)), JsonElement.class);
            if (optionalElement.isPresent()) {
                // Gson's getAsJsonObject throws IllegalStateException when the element is not a
                // JSON object.
                final JsonObject dataObject = optionalElement.get().getAsJsonObject();

                title = APIParser.deserializeOptional(context, dataObject.get("title"), String.class);
                description = APIParser.deserializeOptional(context, dataObject.get("description"), String.class);

                // Episode and season numbers below 1 are treated as missing.
                episodeNumber = APIParser.deserializeOptional(context, dataObject.get("number"), Integer.class);
                seasonNumber = APIParser.deserializeOptional(context, dataObject.get("season_number"), Integer.class);

                // Example: "number": 0 leaves the episode number absent, while 3 keeps
                // Optional.of(3). The season number below follows the same rule.
                if (episodeNumber.isPresent() && episodeNumber.get() < 1) {
                    episodeNumber = Optional.absent();
                }

                if (seasonNumber.isPresent() && seasonNumber.get() < 1) {
                    seasonNumber = Optional.absent();
                }
            }

            // These three sub-objects go through deserializeV1 and are treated as required, unlike
            // the optional snapshot image.
            final RecordedAiringInfo airingInfo = APIParser.deserializeV1(context, object.get("airing_details"), RecordedAiringInfo.class);
            final RecordedAiringUserInfo userInfo = APIParser.deserializeV1(context, object.get("user_info"), RecordedAiringUserInfo.class);
            final RecordedAiringVideoState videoState = APIParser.deserializeV1(context, object.get("video_details"), RecordedAiringVideoState.class);
            final Optional<ImageInfo> snapshotImage = APIParser.deserializeOptional(context, object.get("snapshot_image"), ImageInfo.class);

            return new RecordedAiring(path, showPath, title, description, episodeNumber, seasonNumber, airingInfo, videoState, snapshotImage, userInfo);
        }

        /**
         * Maps the path kind to the key of the nested object with title, description and numbers.
         * RECORDED_MANUAL_PROGRAM_AIRING has no case here and falls to the default branch.
         */
        private static String inferObjectKey(final ObjectPath path) {
            switch (path.getKind()) {
                case RECORDED_EPISODE:
                    return "episode";
                case RECORDED_SPORT_EVENT:
                    return "event";
                case RECORDED_MOVIE_AIRING:
                    return "movie_airing";
                default:
                    return "";
            }
        }

        /**
         * Maps the path kind to the key of the show path. Unlike inferObjectKey, it also covers
         * RECORDED_MANUAL_PROGRAM_AIRING.
         */
        private static String inferShowPathKey(final ObjectPath path) {
            switch (path.getKind()) {
                case RECORDED_EPISODE:
                    return "series_path";
                case RECORDED_SPORT_EVENT:
                    return "sport_path";
                case RECORDED_MOVIE_AIRING:
                    return "movie_path";
                case RECORDED_MANUAL_PROGRAM_AIRING:
                    return "program_path";
                default:
                    return "";
            }
        }
    }
}
