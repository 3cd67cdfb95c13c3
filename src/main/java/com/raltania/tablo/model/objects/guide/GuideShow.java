/*
 * Holds one guide show of any guide kind (series, movie, sport or manual program) as an immutable
 * value built from JSON by the nested Deserializer. The path's kind decides which nested object
 * holds the title, text and images, and whether the text key is plot or description. Only manual
 * programs also read a kind from a config object. The schedule info is optional, a missing
 * schedule_rule defaults to NONE, and hasScheduleRule treats either schedule source as enough.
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
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.GuideShowType;

import java.lang.reflect.Type;

public final class GuideShow implements GuideShowType {
	private final ObjectPath mPath;
	private final Optional<ObjectPath> mRecordingPath;
	private final String mTitle;
	private final Optional<String> mPlot;
	private final Optional<ImageInfo> mBackgroundImage;
	private final Optional<ImageInfo> mCoverImage;
	private final Optional<ImageInfo> mThumbnailImage;
	private final GuideAiringCounts mShowCounts;
	@Deprecated private final ScheduleRule mScheduleRule;
	/**
	 * Present only for paths of kind GUIDE_MANUAL_PROGRAM; set to absent for every other kind.
	 */
	private final Optional<GuideManualProgramKind> mManualProgramKind;
	/**
	 * Optional because the deserializer reads schedule with deserializeOptional, so shows without
	 * one still parse.
	 */
	private final Optional<ShowScheduleInfo> mScheduleInfo;
	private final KeepConfig mKeepConfig;

	public GuideShow(ObjectPath path, Optional<ObjectPath> recordingPath, String title,
			Optional<String> plot, Optional<ImageInfo> backgroundImage,
			Optional<ImageInfo> coverImage, Optional<ImageInfo> thumbnailImage,
			GuideAiringCounts showCounts, ScheduleRule scheduleRule,
			Optional<GuideManualProgramKind> manualProgramKind,
			Optional<ShowScheduleInfo> scheduleInfo, KeepConfig keepConfig) {
		this.mPath = path;
		this.mRecordingPath = recordingPath;
		this.mTitle = title;
		this.mPlot = plot;
		this.mBackgroundImage = backgroundImage;
		this.mCoverImage = coverImage;
		this.mThumbnailImage = thumbnailImage;
		this.mShowCounts = showCounts;
		this.mScheduleRule = scheduleRule;
		this.mManualProgramKind = manualProgramKind;
		this.mScheduleInfo = scheduleInfo;
		this.mKeepConfig = keepConfig;
	}

	public ScheduleRule getScheduleRule() {
		return this.mScheduleRule;
	}

	public Optional<ShowScheduleInfo> getScheduleInfo() {
		return this.mScheduleInfo;
	}

	public Optional<GuideManualProgramKind> getManualProgramKind() {
		return this.mManualProgramKind;
	}

	public ObjectPath getPath() {
		return this.mPath;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public Optional<ImageInfo> getBackgroundImage() {
		return this.mBackgroundImage;
	}

	public Optional<ImageInfo> getCoverImage() {
		return this.mCoverImage;
	}

	public Optional<ImageInfo> getThumbnailImage() {
		return this.mThumbnailImage;
	}

	public Optional<String> getPlot() {
		return this.mPlot;
	}

	@Override
	public KeepConfig getKeepConfig() {
		return this.mKeepConfig;
	}

	@Override
	public Optional<ObjectPath> getRecordingPath() {
		return this.mRecordingPath;
	}

	@Override
	public GuideAiringCounts getShowCounts() {
		return this.mShowCounts;
	}

	@Override
	public boolean hasScheduleRule() {
		// Parses as (schedule present and its rule not NONE) or (deprecated rule not NONE),
		// because && binds tighter than ||. For example, absent info with rule ALL returns true,
		// and absent info with rule NONE returns false.
		return this.mScheduleInfo.isPresent() &&
				((ShowScheduleInfo)this.mScheduleInfo.get()).getScheduleRule() !=
						ShowScheduleInfo.ScheduleRule.NONE || this.mScheduleRule !=
				ScheduleRule.NONE;
	}

	/**
	 * Shows only the path and title, not every field.
	 */
	public String toString() {
		return "GuideShow(" + this.mPath + ", " + this.mTitle + ")";
	}

	/**
	 * Same field-by-field check as GuideSeries, plus the manual program kind, with the rule enum
	 * compared by identity.
	 */
	public boolean equals(Object object) {
		if(this == object) {
			return true;
		} else if(object != null && this.getClass() == object.getClass()) {
			GuideShow guideShow = (GuideShow)object;
			if(!this.mPath.equals(guideShow.mPath)) {
				return false;
			} else if(!this.mTitle.equals(guideShow.mTitle)) {
				return false;
			} else if(!this.mPlot.equals(guideShow.mPlot)) {
				return false;
			} else if(!this.mBackgroundImage.equals(guideShow.mBackgroundImage)) {
				return false;
			} else if(!this.mCoverImage.equals(guideShow.mCoverImage)) {
				return false;
			} else if(!this.mThumbnailImage.equals(guideShow.mThumbnailImage)) {
				return false;
			} else if(!this.mRecordingPath.equals(guideShow.mRecordingPath)) {
				return false;
			} else if(!this.mShowCounts.equals(guideShow.mShowCounts)) {
				return false;
			} else if(!this.mManualProgramKind.equals(guideShow.mManualProgramKind)) {
				return false;
			} else if(this.mScheduleRule != guideShow.mScheduleRule) {
				return false;
			} else if(!this.mScheduleInfo.equals(guideShow.mScheduleInfo)) {
				return false;
			} else {
				return this.mKeepConfig.equals(guideShow.mKeepConfig);
			}
		} else {
			return false;
		}
	}

	/**
	 * Combines the fields in the order equals checks them, multiplying by 31 at each step, so
	 * equal objects hash alike.
	 */
	public int hashCode() {
		int result = this.mPath.hashCode();
		result = 31 * result + this.mTitle.hashCode();
		result = 31 * result + this.mPlot.hashCode();
		result = 31 * result + this.mBackgroundImage.hashCode();
		result = 31 * result + this.mCoverImage.hashCode();
		result = 31 * result + this.mThumbnailImage.hashCode();
		result = 31 * result + this.mRecordingPath.hashCode();
		result = 31 * result + this.mShowCounts.hashCode();
		result = 31 * result + this.mManualProgramKind.hashCode();
		result = 31 * result + this.mScheduleRule.hashCode();
		result = 31 * result + this.mScheduleInfo.hashCode();
		result = 31 * result + this.mKeepConfig.hashCode();
		return result;
	}

	public static final class Deserializer implements JsonDeserializer<GuideShow> {
		/**
		 * Stateless, so a single shared instance serves every call.
		 */
		public static final GuideShow.Deserializer INSTANCE = new GuideShow.Deserializer();

		@Override
		public GuideShow deserialize(JsonElement je, Type type, JsonDeserializationContext ctx) throws JsonParseException {
			JsonObject root = je.getAsJsonObject();
			ObjectPath path = APIParser.<ObjectPath>deserializeV1(ctx, root.get("path"), ObjectPath.class);
			Optional<ObjectPath> recordingPath = APIParser.<ObjectPath>deserializeOptional(ctx, root.get("recordings_path"), ObjectPath.class);
			// The nested object's key depends on the path kind, so the path must be parsed before
			// anything under that object.
			String showKey = inferShowKey(path);
			JsonObject show = root.get(showKey).getAsJsonObject();
			String title = show.get("title").getAsString();
			// Movies keep their text under plot; other kinds keep it under description.
			String descriptionKey = inferDescriptionKey(path);
			Optional<String> plot = APIParser.<String>deserializeOptional(ctx, show.get(descriptionKey), String.class);
			Optional<ImageInfo> backgroundImage = APIParser.<ImageInfo>deserializeOptional(ctx, show.get("background_image"), ImageInfo.class);
			Optional<ImageInfo> coverImage = APIParser.<ImageInfo>deserializeOptional(ctx, show.get("cover_image"), ImageInfo.class);
			Optional<ImageInfo> thumbnailImage = APIParser.<ImageInfo>deserializeOptional(ctx, show.get("thumbnail_image"), ImageInfo.class);
			GuideAiringCounts showCounts = APIParser.<GuideAiringCounts>deserializeV1(ctx, root.get("show_counts"), GuideAiringCounts.class);
			Optional<ScheduleRule> scheduleRuleOptional = APIParser.<ScheduleRule>deserializeOptional(ctx, root.get("schedule_rule"), ScheduleRule.class);
			// A missing schedule_rule becomes NONE, so hasScheduleRule can compare the field
			// directly without a null check.
			ScheduleRule scheduleRule = scheduleRuleOptional.isPresent() ? scheduleRuleOptional.get() : ScheduleRule.NONE;
			Optional<GuideManualProgramKind> manualProgramKind;
			// Only manual programs carry a config object with a kind. For them, config and its
			// kind are read as required values rather than optional ones.
			if(path.getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM) {
				JsonObject config = root.get("config").getAsJsonObject();
				GuideManualProgramKind kind = APIParser.<GuideManualProgramKind>deserializeV1(ctx, config.get("kind"), GuideManualProgramKind.class);
				manualProgramKind = Optional.of(kind);
			} else {
				manualProgramKind = Optional.absent();
			}

			Optional<ShowScheduleInfo> scheduleInfo = APIParser.<ShowScheduleInfo>deserializeOptional(ctx, root.get("schedule"), ShowScheduleInfo.class);
			KeepConfig keepConfig = APIParser.<KeepConfig>deserializeV1(ctx, root.get("keep"), KeepConfig.class);
			return new GuideShow(path, recordingPath, title, plot, backgroundImage, coverImage, thumbnailImage, showCounts, scheduleRule, manualProgramKind, scheduleInfo, keepConfig);
		}

		/**
		 * Maps each known guide kind to the key of its nested object; for example, a GUIDE_SPORT
		 * path reads the "sport" object. Other kinds get an empty key.
		 */
		private static String inferShowKey(ObjectPath path) {
			switch(path.getKind()) {
				case GUIDE_SERIES:
					return "series";
				case GUIDE_MOVIE:
					return "movie";
				case GUIDE_SPORT:
					return "sport";
				case GUIDE_MANUAL_PROGRAM:
					return "program";
				default:
					return "";
			}
		}

		/**
		 * Falls back to description for every kind other than GUIDE_MOVIE, including kinds that
		 * inferShowKey does not map.
		 */
		private static String inferDescriptionKey(ObjectPath path) {
			switch(path.getKind()) {
				case GUIDE_MOVIE:
					return "plot";
				default:
					return "description";
			}
		}
	}

	@Deprecated
	public static enum ScheduleRule {
		@SerializedName("none")
		NONE,
		@SerializedName("all")
		ALL,
		@SerializedName("new")
		NEW;

		private ScheduleRule() {
		}
	}
}
