/*
 * Prepares mock guide responses for the live TV details screen for a series, a movie and a sport,
 * plus a case where the first lookup fails. The static ObjectPath constants name objects whose ids
 * match the mocked paths. Each success case serves the top-level object, its airing record and
 * channel 1. The airing record passes through a Function that rewrites airing_details.datetime
 * relative to the current clock, so the airing's timing is the same whenever the test runs.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import androidx.arch.core.util.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class LiveTVDetailsTestCase {
	/**
	 * Kind and id here match the GET paths below: series 1, season 10, episode 20, movie 2 with
	 * airing 40, and sport 3 with event 50.
	 */
	public static final ObjectPath seriesPath = new ObjectPath(ObjectKind.GUIDE_SERIES, 1);
	public static final ObjectPath seasonPath = new ObjectPath(ObjectKind.GUIDE_SEASON, 10);
	public static final ObjectPath episodePath = new ObjectPath(ObjectKind.GUIDE_EPISODE, 20);
	
	public static final ObjectPath moviePath = new ObjectPath(ObjectKind.GUIDE_MOVIE, 2);
	public static final ObjectPath movieAiringPath = new ObjectPath(ObjectKind.GUIDE_MOVIE_AIRING, 40);
	
	public static final ObjectPath sportPath = new ObjectPath(ObjectKind.GUIDE_SPORT, 3);
	public static final ObjectPath sportEventPath = new ObjectPath(ObjectKind.GUIDE_SPORT_EVENT, 50);
	
	public static TestCase getSeriesTestCase() throws IOException {
		TestCase testCase = new TestCase();
		// Mock series
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/series/1", 200, SpockUtil.getTestAssetFile("model", "guide_series_1.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/series/seasons/10", 200, SpockUtil.getTestAssetFile("model", "guide_series_1_seasons_10.json"));
		// The episode asset is edited before it is served: the Function finds the airing_details
		// object and replaces its datetime.
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/series/episodes/20", 200, SpockUtil.getTestAssetFile("model", "guide_series_1_episodes_20.json"), new Function<JsonElement, JsonElement>() {
			@Override
			public JsonElement apply(JsonElement input) {
				JsonElement result = input;
				
				// Gson's getAsJsonObject throws if the asset is not an object, and get returns
				// null when airing_details is missing, so either case fails here instead of
				// serving the file unchanged.
				JsonObject airingDetails = result.getAsJsonObject().get("airing_details").getAsJsonObject();
				
				Date now = new Date();
				// Puts the start 15 minutes before the moment apply runs; at 20:00 the datetime
				// becomes 19:45.
				Date then = DateUtil.dateByAddingInterval(now, -TimeUnit.MINUTES.toMillis(15));
				
				// addProperty replaces datetime inside the input tree itself, so the returned
				// element is the same object carrying the new value.
				airingDetails.addProperty("datetime", new RestDateTime(then).toString());
				
				result = result.getAsJsonObject();
				
				return result;
			}
		});
		// The same channel 1 asset is served in the series, movie and sport cases.
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/1", 200, SpockUtil.getTestAssetFile("model", "guide_channels_1.json"));
		return testCase;
	}
	
	public static TestCase getMovieTestCase() throws IOException {
		TestCase testCase = new TestCase();
		// Mock movie
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/movies/2", 200, SpockUtil.getTestAssetFile("model", "guide_movies_2.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/movies/airings/40", 200, SpockUtil.getTestAssetFile("model", "guide_movies_2_airings_40.json"), new Function<JsonElement, JsonElement>() {
			@Override
			public JsonElement apply(JsonElement input) {
				JsonElement result = input;
				
				JsonObject airingDetails = result.getAsJsonObject().get("airing_details").getAsJsonObject();
				
				Date now = new Date();
				// Puts the start 7200 seconds plus 15 minutes, that is 2 h 15 min, before now; at
				// 20:00 the datetime becomes 17:45.
				Date then = DateUtil.dateByAddingInterval(now, -TimeUnit.SECONDS.toMillis(7200) - TimeUnit.MINUTES.toMillis(15));
				
				airingDetails.addProperty("datetime", new RestDateTime(then).toString());
				
				result = result.getAsJsonObject();
				
				return result;
			}
		});
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/1", 200, SpockUtil.getTestAssetFile("model", "guide_channels_1.json"));
		return testCase;
	}
	
	public static TestCase getSportTestCase() throws IOException {
		TestCase testCase = new TestCase();
		// Mock sport
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/sports/3", 200, SpockUtil.getTestAssetFile("model", "guide_sports_3.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/sports/events/50", 200, SpockUtil.getTestAssetFile("model", "guide_sports_3_events_50.json"), new Function<JsonElement, JsonElement>() {
			@Override
			public JsonElement apply(JsonElement input) {
				JsonElement result = input;
				
				JsonObject airingDetails = result.getAsJsonObject().get("airing_details").getAsJsonObject();
				
				Date now = new Date();
				// The interval is positive here: 900 seconds puts the event start 15 minutes after
				// now, so at 20:00 it becomes 20:15, unlike the series and movie cases, which lie
				// in the past.
				Date then = DateUtil.dateByAddingInterval(now, TimeUnit.SECONDS.toMillis(900));
				
				airingDetails.addProperty("datetime", new RestDateTime(then).toString());
				
				result = result.getAsJsonObject();
				
				return result;
			}
		});
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/1", 200, SpockUtil.getTestAssetFile("model", "guide_channels_1.json"));
		return testCase;
	}
	
	public static TestCase getFailedTestCase() throws IOException {
		TestCase tc = new TestCase();
		// The first call will always fail
		tc.appendJSONResponse(TestAPIMethod.GET, "/guide/series/1", 404);
		
		// No Function is passed here, so the episode keeps the datetime that is stored in the
		// asset file.
		tc.appendJSONResponse(TestAPIMethod.GET, "/guide/series/episodes/20", 200, SpockUtil.getTestAssetFile("model", "guide_series_1_episodes_20.json"));
		return tc;
	}
}
