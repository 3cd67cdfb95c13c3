/*
 * Holds one guide series as an immutable value built from a JSON object by the nested
 * Deserializer. The Deserializer reads the path, recordings path, counts, schedule and keep
 * settings from the top level, and reads the title, text, images, cast, runtime, air date and
 * genres from a nested "series" object. Optional data stays wrapped in Guava Optionals, runtime is
 * converted from seconds to milliseconds, and missing genres become an empty list. hasScheduleRule
 * checks both the current schedule info and the deprecated ScheduleRule enum, so either one set
 * marks the series as scheduled. equals and hashCode both cover every field.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDate;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.objects.types.SeriesType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GuideSeries implements GuideShowType, SeriesType {
	private final ObjectPath mPath;
	private final Optional<ObjectPath> mRecordingPath;
	private final String mTitle;
	private final Optional<ImageInfo> mBackgroundImage;
	private final Optional<ImageInfo> mCoverImage;
	private final Optional<ImageInfo> mThumbnailImage;
	private final Optional<List<String>> mCast;
	private final Optional<String> mPlot;
	/**
	 * Episode runtime in milliseconds, converted from the seconds sent under episode_runtime.
	 */
	private final Optional<Long> mRuntimeMs;
	private final Optional<Date> mOriginalAirDate;
	/**
	 * A plain list rather than an Optional, because the deserializer falls back to an empty list
	 * when no genres are sent.
	 */
	private final List<String> mGenres;
	private final GuideAiringCounts mShowCounts;
	/**
	 * Older schedule setting, still read from schedule_rule and still consulted by hasScheduleRule
	 * alongside mScheduleInfo.
	 */
	@Deprecated private final ScheduleRule mScheduleRule;
	private final ShowScheduleInfo mScheduleInfo;
	private final KeepConfig mKeepConfig;

	/**
	 * Private, so instances come only from Deserializer, which passes every argument already
	 * parsed.
	 */
	private GuideSeries(ObjectPath path, Optional<ObjectPath> recordingPath, String title,
			Optional<ImageInfo> backgroundImage, Optional<ImageInfo> coverImage,
			Optional<ImageInfo> thumbnailImage, Optional<List<String>> cast,
			Optional<String> plot, Optional<Long> runtimeMs, Optional<Date> originalAirDate,
			List<String> genres, GuideAiringCounts showCounts, ScheduleRule scheduleRule,
			ShowScheduleInfo scheduleInfo, KeepConfig keepConfig) {
		this.mPath = path;
		this.mRecordingPath = recordingPath;
		this.mTitle = title;
		this.mBackgroundImage = backgroundImage;
		this.mCoverImage = coverImage;
		this.mThumbnailImage = thumbnailImage;
		this.mCast = cast;
		this.mPlot = plot;
		this.mRuntimeMs = runtimeMs;
		this.mOriginalAirDate = originalAirDate;
		this.mGenres = genres;
		this.mShowCounts = showCounts;
		this.mScheduleRule = scheduleRule;
		this.mScheduleInfo = scheduleInfo;
		this.mKeepConfig = keepConfig;
	}

	@Override
	public boolean hasScheduleRule() {
		// True when either source reports a rule other than NONE. For example, info rule NONE with
		// deprecated rule NEW still returns true, so a series scheduled through either field
		// counts as scheduled.
		return mScheduleInfo.getScheduleRule() != ShowScheduleInfo.ScheduleRule.NONE
				|| mScheduleRule != ScheduleRule.NONE;
	}

	public ScheduleRule getScheduleRule() {
		return mScheduleRule;
	}

	public ShowScheduleInfo getScheduleInfo() {
		return mScheduleInfo;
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
		return this.mShowCounts;
	}

	@Override
	public String getTitle() {
		return this.mTitle;
	}

	@Override
	public Optional<ImageInfo> getBackgroundImage() {
		return this.mBackgroundImage;
	}

	@Override
	public Optional<ImageInfo> getCoverImage() {
		return this.mCoverImage;
	}

	@Override
	public Optional<ImageInfo> getThumbnailImage() {
		return this.mThumbnailImage;
	}

	public Optional<List<String>> getCast() {
		return this.mCast;
	}

	@Override
	public Optional<String> getPlot() {
		return this.mPlot;
	}

	@Override
	public Optional<Long> getRuntimeMs() {
		return this.mRuntimeMs;
	}

	@Override
	public Optional<Date> getOriginalAirDate() {
		return this.mOriginalAirDate;
	}

	public List<String> getGenres() {
		return this.mGenres;
	}

	@Override
	public ObjectPath getPath() {
		return this.mPath;
	}

	/**
	 * Compares every field, using identity for the enum rule and equals for the rest. A subclass
	 * instance never matches, because getClass must be identical.
	 */
	public boolean equals(Object object) {
		if(this == object) {
			return true;
		} else if(object != null && this.getClass() == object.getClass()) {
			GuideSeries series = (GuideSeries)object;
			if(!this.mPath.equals(series.mPath)) {
				return false;
			} else if(!this.mTitle.equals(series.mTitle)) {
				return false;
			} else if(!this.mBackgroundImage.equals(series.mBackgroundImage)) {
				return false;
			} else if(!this.mCoverImage.equals(series.mCoverImage)) {
				return false;
			} else if(!this.mThumbnailImage.equals(series.mThumbnailImage)) {
				return false;
			} else if(!this.mCast.equals(series.mCast)) {
				return false;
			} else if(!this.mPlot.equals(series.mPlot)) {
				return false;
			} else if(!this.mRuntimeMs.equals(series.mRuntimeMs)) {
				return false;
			} else if(!this.mOriginalAirDate.equals(series.mOriginalAirDate)) {
				return false;
			} else if(!this.mGenres.equals(series.mGenres)) {
				return false;
			} else if(!this.mRecordingPath.equals(series.mRecordingPath)) {
				return false;
			} else if(!this.mShowCounts.equals(series.mShowCounts)) {
				return false;
			} else if(this.mScheduleRule != series.mScheduleRule) {
				return false;
			} else if(!this.mScheduleInfo.equals(series.mScheduleInfo)) {
				return false;
			} else {
				return this.mKeepConfig.equals(series.mKeepConfig);
			}
		} else {
			return false;
		}
	}

	/**
	 * Folds in the same fields that equals compares, multiplying the running result by 31 at each
	 * step, so objects equal under equals get equal hashes.
	 */
	public int hashCode() {
		int result = this.mPath.hashCode();
		result = 31 * result + this.mTitle.hashCode();
		result = 31 * result + this.mBackgroundImage.hashCode();
		result = 31 * result + this.mCoverImage.hashCode();
		result = 31 * result + this.mThumbnailImage.hashCode();
		result = 31 * result + this.mCast.hashCode();
		result = 31 * result + this.mPlot.hashCode();
		result = 31 * result + this.mRuntimeMs.hashCode();
		result = 31 * result + this.mOriginalAirDate.hashCode();
		result = 31 * result + this.mGenres.hashCode();
		result = 31 * result + this.mRecordingPath.hashCode();
		result = 31 * result + this.mShowCounts.hashCode();
		result = 31 * result + this.mScheduleRule.hashCode();
		result = 31 * result + this.mScheduleInfo.hashCode();
		result = 31 * result + this.mKeepConfig.hashCode();
		return result;
	}

	public static final class Deserializer implements JsonDeserializer<GuideSeries> {
		/**
		 * Holds no state, so one shared instance can be registered with Gson and reused for every
		 * call.
		 */
		public static final GuideSeries.Deserializer INSTANCE = new GuideSeries.Deserializer();

		@Override
		public GuideSeries deserialize(JsonElement je, Type type, JsonDeserializationContext ctx) throws JsonParseException {
			// Top-level keys carry identity, counts, schedule and keep settings, while descriptive
			// data lives under the nested "series" object read just below.
			JsonObject root = je.getAsJsonObject();
			ObjectPath path = APIParser.<ObjectPath>deserializeV1(ctx, root.get("path"), ObjectPath.class);
			Optional<ObjectPath> recordingPath = APIParser.<ObjectPath>deserializeOptional(ctx, root.get("recordings_path"), ObjectPath.class);
			JsonObject series = root.get("series").getAsJsonObject();
			String title = series.get("title").getAsString();
			Optional<ImageInfo> backgroundImage = APIParser.<ImageInfo>deserializeOptional(ctx, series.get("background_image"), ImageInfo.class);
			Optional<ImageInfo> coverImage = APIParser.<ImageInfo>deserializeOptional(ctx, series.get("cover_image"), ImageInfo.class);
			Optional<ImageInfo> thumbnailImage = APIParser.<ImageInfo>deserializeOptional(ctx, series.get("thumbnail_image"), ImageInfo.class);
			// The cast array is first read as raw JSON and turned into a list of strings only when
			// present. A missing cast therefore stays absent instead of becoming an empty list.
			Optional<List<String>> cast = APIParser.<JsonArray>deserializeOptional(ctx, series.get("cast"), JsonArray.class).transform(new Function<JsonArray, List<String>>() {
				@Override
				public List<String> apply(JsonArray input) {
					return APIParser.<String>fromJsonArray(input, String.class);
				}
			});
			Optional<String> plot = APIParser.<String>deserializeOptional(ctx, series.get("description"), String.class);
			// The server sends the runtime in whole seconds; for example, 1800 becomes 1,800,000
			// ms after the seconds-to-millis conversion.
			Optional<Long> runtimeMs = APIParser.<Integer>deserializeOptional(ctx, series.get("episode_runtime"), Integer.class).transform(new Function<Integer, Long>() {
				@Override
				public Long apply(Integer input) {
					return TimeUnit.SECONDS.toMillis((long)input.intValue());
				}
			});
			// RestDate is unwrapped to a plain Date, so callers never handle the parsing type.
			Optional<Date> originalAirDate = APIParser.<RestDate>deserializeOptional(ctx, series.get("orig_air_date"), RestDate.class)
					.transform(new Function<RestDate, Date>() {
						@Override
						public java.util.Date apply(RestDate input) {
							return input.getDate();
						}
					});
			// An anonymous TypeToken subclass captures List<String> for Gson, since List.class
			// alone would lose the element type.
			Type genresType = (new TypeToken<List<String>>() {
			}).getType();
			// Missing genres fall back to a fresh empty list, unlike cast, which keeps its absence
			// visible.
			List<String> genres = APIParser.<List<String>>deserializeOptional(ctx, series.get("genres"), genresType)
					.or(new ArrayList());
			GuideAiringCounts showCounts = APIParser.<GuideAiringCounts>deserializeV1(ctx, root.get("show_counts"), GuideAiringCounts.class);
			// Deprecated rule, read alongside the newer schedule object on the next line; both
			// values feed hasScheduleRule.
			GuideSeries.ScheduleRule scheduleRule = APIParser.<GuideSeries.ScheduleRule>deserializeV1(ctx, root.get("schedule_rule"), GuideSeries.ScheduleRule.class);
			ShowScheduleInfo scheduleInfo = APIParser.<ShowScheduleInfo>deserializeV1(ctx, root.get("schedule"), ShowScheduleInfo.class);
			KeepConfig keepConfig = APIParser.<KeepConfig>deserializeV1(ctx, root.get("keep"), KeepConfig.class);
			return new GuideSeries(path, recordingPath, title, backgroundImage, coverImage, thumbnailImage, cast, plot, runtimeMs, originalAirDate, genres, showCounts, scheduleRule, scheduleInfo, keepConfig);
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

		/**
		 * Returns the same strings the SerializedName annotations map each constant to, giving the
		 * rule in its wire form.
		 */
		public String getRawValue() {
			switch(this) {
				case NONE:
					return "none";
				case ALL:
					return "all";
				case NEW:
					return "new";
				default:
					throw new IllegalStateException("Unknown GuideSeries.ScheduleRule: " + this);
			}
		}
	}

}
