/*
 * Represents a show entry in the guide whose title comes from a nested "program" object. Its
 * recording setup is described by a kind, a config, keep settings, a schedule and a deprecated
 * schedule rule. The nested deserializer reads all of these from one JSON object and passes them
 * to the private constructor, which sets the three image fields to absent whatever the input.
 * hasScheduleRule checks both the ShowScheduleInfo rule and the deprecated ScheduleRule, and
 * equals and hashCode cover every field.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.objects.types.ManualProgramType;

import java.lang.reflect.Type;

public final class GuideManualProgram implements GuideShowType, ManualProgramType {

    /**
     * Has only the values NONE and ALL; it sits alongside ShowScheduleInfo.ScheduleRule, which
     * hasScheduleRule also checks.
     */
    public static enum ScheduleRule {
        @SerializedName("none") NONE,
        @SerializedName("all") ALL,
    }

    private final ObjectPath mPath;
    /**
     * Optional because the deserializer reads "recordings_path" with deserializeOptional.
     */
    private final Optional<ObjectPath> mRecordingPath;

    private final String mTitle;
    /**
     * These three images are never read from JSON: the constructor always sets them absent, so
     * their getters always return Optional.absent().
     */
    private final Optional<ImageInfo> mBackgroundImage;
    private final Optional<ImageInfo> mCoverImage;
    private final Optional<ImageInfo> mThumbnailImage;

    private final GuideAiringCounts mShowCounts;
    
    /**
     * Although deprecated, this rule is still parsed from "schedule_rule", compared in equals,
     * hashed, and consulted by hasScheduleRule.
     */
    @Deprecated private final ScheduleRule mScheduleRule;
    private final GuideManualProgramKind mKind;
    private final ShowScheduleInfo mScheduleInfo;

    private final KeepConfig mKeepConfig;

    private final GuideManualProgramConfig mProgramConfig;

    private GuideManualProgram(final ObjectPath path,
                               final Optional<ObjectPath> recordingPath,
                               final String title,
                               final GuideAiringCounts showCounts,
                               final ScheduleRule scheduleRule,
                               final GuideManualProgramKind kind,
                               final ShowScheduleInfo scheduleInfo,
                               final KeepConfig keepConfig,
                               final GuideManualProgramConfig programConfig) {
        mPath = path;
        mRecordingPath = recordingPath;
        mTitle = title;
        mBackgroundImage = Optional.absent();
        mCoverImage = Optional.absent();
        mThumbnailImage = Optional.absent();
        mShowCounts = showCounts;
        mScheduleRule = scheduleRule;
        mKind = kind;
        mScheduleInfo = scheduleInfo;
        mKeepConfig = keepConfig;
        mProgramConfig = programConfig;
    }
    
    @Override
    public boolean hasScheduleRule() {
        // True when either rule is not NONE. For example, a ShowScheduleInfo rule of NONE with a
        // deprecated rule of ALL still returns true; only NONE for both gives false.
        return (
            (mScheduleInfo.getScheduleRule() != ShowScheduleInfo.ScheduleRule.NONE) ||
            (mScheduleRule != ScheduleRule.NONE)
        );
    }
    
    @Override 
    public ObjectPath getPath() {
        return mPath;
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
    public KeepConfig getKeepConfig() {
        return mKeepConfig;
    }
    
    @Override 
    public Optional<ObjectPath> getRecordingPath() {
        return mRecordingPath;
    }
    
    @Override 
    public GuideAiringCounts getShowCounts() {
        return mShowCounts;
    }
    
    public ScheduleRule getScheduleRule() {
        return mScheduleRule;
    }
    
    public ShowScheduleInfo getScheduleInfo() {
        return mScheduleInfo;
    }
    
    public GuideManualProgramKind getKind() {
        return mKind;
    }

    public GuideManualProgramConfig getProgramConfig() {
        return mProgramConfig;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuideManualProgram program = (GuideManualProgram)o;

        // Compares all twelve fields, including the images that are always absent. mKind and
        // mScheduleRule are compared by reference and the rest with equals.
        if (!mPath.equals(program.mPath)) return false;
        if (!mTitle.equals(program.mTitle)) return false;
        if (!mBackgroundImage.equals(program.mBackgroundImage)) return false;
        if (!mCoverImage.equals(program.mCoverImage)) return false;
        if (!mThumbnailImage.equals(program.mThumbnailImage)) return false;
        if (!mRecordingPath.equals(program.mRecordingPath)) return false;
        if (!mShowCounts.equals(program.mShowCounts)) return false;
        if (mKind != program.mKind) return false;
        if (mScheduleRule != program.mScheduleRule) return false;
        if (!mScheduleInfo.equals(program.mScheduleInfo)) return false;
        if (!mKeepConfig.equals(program.mKeepConfig)) return false;
        //noinspection SimplifiableIfStatement
        if (!mProgramConfig.equals(program.mProgramConfig)) return false;

        return true;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, in the same order; each must be
        // non-null, or this throws NullPointerException.
        int result = mPath.hashCode();
        result = 31 * result + mTitle.hashCode();
        result = 31 * result + mBackgroundImage.hashCode();
        result = 31 * result + mCoverImage.hashCode();
        result = 31 * result + mThumbnailImage.hashCode();
        result = 31 * result + mRecordingPath.hashCode();
        result = 31 * result + mShowCounts.hashCode();
        result = 31 * result + mKind.hashCode();
        result = 31 * result + mScheduleRule.hashCode();
        result = 31 * result + mScheduleInfo.hashCode();
        result = 31 * result + mKeepConfig.hashCode();
        result = 31 * result + mProgramConfig.hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        // Prints only the path and title, so two unequal programs can print the same text.
        return "GuideManualProgram(" + mPath + ", \"" + mTitle + "\")";
    }

    public static final class Deserializer implements JsonDeserializer<GuideManualProgram> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override 
        public GuideManualProgram deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            // Only the title is read from this nested "program" object, and "program" must be
            // present as a JSON object; every other field comes from the top level.
            final JsonObject program = jsonObject.get("program").getAsJsonObject();

            final ObjectPath path = APIParser.deserializeV1(context, jsonObject.get("path"), ObjectPath.class);
            final Optional<ObjectPath> recordingPath = APIParser.deserializeOptional(context, jsonObject.get("recordings_path"), ObjectPath.class);

            final String title = APIParser.deserializeV1(context, program.get("title"), String.class);

            final GuideAiringCounts showCounts = APIParser.deserializeV1(context, jsonObject.get("show_counts"), GuideAiringCounts.class);
            // The deprecated rule comes from the top-level "schedule_rule", while the rule that
            // ShowScheduleInfo exposes is parsed from the "schedule" object below.
            final ScheduleRule scheduleRule = APIParser.deserializeV1(context, jsonObject.get("schedule_rule"), ScheduleRule.class);
            // "config" is read twice: its "kind" member becomes kind here, and the whole object
            // becomes programConfig below. Both values come from the same JSON, and "config" must
            // be a JSON object.
            final GuideManualProgramKind kind = APIParser.deserializeV1(context, jsonObject.get("config").getAsJsonObject().get("kind"), GuideManualProgramKind.class);
            final ShowScheduleInfo scheduleInfo = APIParser.deserializeV1(context, jsonObject.get("schedule"), ShowScheduleInfo.class);

            final KeepConfig keepConfig = APIParser.deserializeV1(context, jsonObject.get("keep"), KeepConfig.class);
            final GuideManualProgramConfig programConfig = APIParser.deserializeV1(context, jsonObject.get("config"), GuideManualProgramConfig.class);

            return new GuideManualProgram(
                    path,
                    recordingPath,
                    title,
                    showCounts,
                    scheduleRule,
                    kind,
                    scheduleInfo,
                    keepConfig,
                    programConfig);
        }
    }
}
