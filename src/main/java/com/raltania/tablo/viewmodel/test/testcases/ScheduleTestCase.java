/*
 * Supplies fixtures for schedule grid tests. Several maps from endpoint path to asset filename act
 * as the source data: grid views, channels, shows and airings. The static initializer turns them
 * into testCase and overloadedTestCase. The storage helpers write the same pairs into a
 * TestStorage session or an APIStore, and the load helpers parse single assets into guide objects.
 * gridEndpointAt builds the exact query URLs for a 3x3 grid of channel groups and hour columns, so
 * request paths line up with the map keys. The update factories start from new TestCase(testCase)
 * rather than appending to the shared testCase.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltania.common.Pair;
import com.raltania.common.SpockUtil;
import com.raltania.common.utils.FileUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.internal.APIStore;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.storage.test.TestStorage;
import com.raltania.tablo.model.test.TestAPIPath;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridIndex;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridOptions;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.observers.TestObserver;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScheduleTestCase {

    /**
     * One hour, which matches duration=3600 in every URL that gridEndpointAt returns.
     */
    public static final int gridDurationSeconds = 60 * 60;
    public static final Date startDate = RestDateTime.Deserializer.deserializeDateFromString("2016-01-01T17:15:00Z");
    /**
     * Sits 15 minutes before startDate, at the top of the hour. This is the start=...17%3A00Z
     * value used by the first hour column in gridEndpointAt.
     */
    public static final Date gridStartDate = RestDateTime.Deserializer.deserializeDateFromString("2016-01-01T17:00:00Z");
    public static final GridOptions gridOptions = new GridOptions(2, 1);
    public static final TestCase testCase;
    public static final TestCase overloadedTestCase;
    /**
     * Kind GUIDE_EPISODE with id 1. It is a public non-final static, so a test that reassigns it
     * changes it for every later test in the same class loader.
     */
    public static ObjectPath firstAiringObjectPath = new ObjectPath(ObjectKind.GUIDE_EPISODE, 1);

    static {
        testCase = new TestCase();
        // one response per known endpoint
        for (Map.Entry<String, String> endpoint : allEndpointFilenames().entrySet()) {
            try {
                testCase.appendJSONResponse(TestAPIMethod.GET, endpoint.getKey(), 200, SpockUtil.getTestAssetFile("model", endpoint.getValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Starts from testCase, then adds two more identical entries for each show and airing
        // path. Unlike the loop above, one try wraps both loops here, so the first failure skips
        // every entry after it.
        overloadedTestCase = new TestCase(testCase);
        try {
            for (Map.Entry<String, String> endpoint : showEndpointFilenames().entrySet()) {
                overloadedTestCase.appendJSONResponse(TestAPIMethod.GET, endpoint.getKey(), 200, SpockUtil.getTestAssetFile("model", endpoint.getValue()));
                overloadedTestCase.appendJSONResponse(TestAPIMethod.GET, endpoint.getKey(), 200, SpockUtil.getTestAssetFile("model", endpoint.getValue()));
            }
            for (Map.Entry<String, String> endpoint : airingEndpointFilenames().entrySet()) {
                overloadedTestCase.appendJSONResponse(TestAPIMethod.GET, endpoint.getKey(), 200, SpockUtil.getTestAssetFile("model", endpoint.getValue()));
                overloadedTestCase.appendJSONResponse(TestAPIMethod.GET, endpoint.getKey(), 200, SpockUtil.getTestAssetFile("model", endpoint.getValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the entries with the current time.
     */
    public static void addStaleDataToStorage(TestStorage storage) {
        addStaleDataToStorage(storage, new Date());
    }

    /**
     * Writes all 32 endpoint assets straight into the session, keyed by TestAPIPath's normalized
     * form. The grid URLs with query strings go through the same normalization as the plain paths.
     */
    public static void addStaleDataToStorage(TestStorage storage, Date when) {
        // store every endpoint file in the session, stamped with the given date
        for (Map.Entry<String, String> endpoint : allEndpointFilenames().entrySet()) {
            TestAPIPath path = new TestAPIPath(endpoint.getKey());
            storage.getSession().put(path.getNormalized(), SpockUtil.getTestAssetFile("model", endpoint.getValue()), when);
        }

    }

    /**
     * Caches every endpoint through the store and blocks until all of them have finished. It
     * passes the asset filename, not a file, to cacheJSON.
     */
    public static void addTruthDataToStorage(APIStore store) throws IOException {
        List<Completable> completables = Lists.newArrayList();
        for (Map.Entry<String, String> endpoint : allEndpointFilenames().entrySet()) {
            completables.add(store.cacheJSON(new TestAPIPath(endpoint.getKey()), endpoint.getValue()));
        }
        TestObserver<Object> observer = new TestObserver<>();
        // Completable.concat subscribes to each cache operation only after the previous one
        // completes, so the caching runs one operation at a time.
        Completable.concat(completables).subscribe(observer);
        try {
            // await only waits for the terminal event; an error from a cache operation is recorded
            // on the observer instead of being thrown. Anything await throws, such as an
            // interruption, is swallowed, so callers get no signal of failure.
            observer.await();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps a grid cell to its fixed request URL. Channel offsets 0, 1 and 2 select the channels[]
     * lists 1 and 2, 3 and 4, and 5 alone. Time offsets 0, 1 and 2 select start hours 17:00, 18:00
     * and 19:00. For example, GridIndex(1, 2) gives channels 3 and 4 at 19:00. %3A and %5B%5D are
     * the URL-encoded ':' and '[]'.
     */
    public static String gridEndpointAt(GridIndex index) {
        if (index.getChannelOffset() == 0 && index.getTimeOffsetSeconds() == 0) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T17%3A00Z&channels%5B%5D=1&channels%5B%5D=2";
        } else if (index.getChannelOffset() == 1 && index.getTimeOffsetSeconds() == 0) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T17%3A00Z&channels%5B%5D=3&channels%5B%5D=4";
        } else if (index.getChannelOffset() == 2 && index.getTimeOffsetSeconds() == 0) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T17%3A00Z&channels%5B%5D=5";
        } else if (index.getChannelOffset() == 0 && index.getTimeOffsetSeconds() == 1) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T18%3A00Z&channels%5B%5D=1&channels%5B%5D=2";
        } else if (index.getChannelOffset() == 1 && index.getTimeOffsetSeconds() == 1) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T18%3A00Z&channels%5B%5D=3&channels%5B%5D=4";
        } else if (index.getChannelOffset() == 2 && index.getTimeOffsetSeconds() == 1) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T18%3A00Z&channels%5B%5D=5";
        } else if (index.getChannelOffset() == 0 && index.getTimeOffsetSeconds() == 2) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T19%3A00Z&channels%5B%5D=1&channels%5B%5D=2";
        } else if (index.getChannelOffset() == 1 && index.getTimeOffsetSeconds() == 2) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T19%3A00Z&channels%5B%5D=3&channels%5B%5D=4";
        } else if (index.getChannelOffset() == 2 && index.getTimeOffsetSeconds() == 2) {
            return "/views/guide/airings_by_channel?duration=3600&start=2016-01-01T19%3A00Z&channels%5B%5D=5";
        }
        // Any cell outside the 3x3 range gets the bare path with no query, and no fixture map has
        // an entry for that path.
        return "/views/guide/airings_by_channel";
    }

    /**
     * Holds ten entries: the channel list plus one asset per grid cell. Each asset name carries
     * the hour and a channel-group number from 1 to 3, matching the channel offset plus one.
     */
    public static Map<String, String> collectionEndpointFilenames() {
        Map<String, String> endpoints = Maps.newHashMap();

        endpoints.put("/guide/channels", "schedule_guide_channels.json");

        endpoints.put(gridEndpointAt(new GridIndex(0, 0)), "schedule_guide_views_airings_by_channel_1700_1.json");
        endpoints.put(gridEndpointAt(new GridIndex(1, 0)), "schedule_guide_views_airings_by_channel_1700_2.json");
        endpoints.put(gridEndpointAt(new GridIndex(2, 0)), "schedule_guide_views_airings_by_channel_1700_3.json");

        endpoints.put(gridEndpointAt(new GridIndex(0, 1)), "schedule_guide_views_airings_by_channel_1800_1.json");
        endpoints.put(gridEndpointAt(new GridIndex(1, 1)), "schedule_guide_views_airings_by_channel_1800_2.json");
        endpoints.put(gridEndpointAt(new GridIndex(2, 1)), "schedule_guide_views_airings_by_channel_1800_3.json");

        endpoints.put(gridEndpointAt(new GridIndex(0, 2)), "schedule_guide_views_airings_by_channel_1900_1.json");
        endpoints.put(gridEndpointAt(new GridIndex(1, 2)), "schedule_guide_views_airings_by_channel_1900_2.json");
        endpoints.put(gridEndpointAt(new GridIndex(2, 2)), "schedule_guide_views_airings_by_channel_1900_3.json");

        return endpoints;
    }

    public static Map<String, String> channelEndpointFilenames() {
        Map<String, String> endpoints = Maps.newHashMap();

        endpoints.put("/guide/channels/1", "schedule_guide_channels_1.json");
        endpoints.put("/guide/channels/2", "schedule_guide_channels_2.json");
        endpoints.put("/guide/channels/3", "schedule_guide_channels_3.json");
        endpoints.put("/guide/channels/4", "schedule_guide_channels_4.json");
        endpoints.put("/guide/channels/5", "schedule_guide_channels_5.json");

        return endpoints;
    }

    public static Map<String, String> showEndpointFilenames() {
        Map<String, String> endpoints = Maps.newHashMap();

        endpoints.put("/guide/series/1", "schedule_guide_series_1.json");
        endpoints.put("/guide/movies/1", "schedule_guide_movies_1.json");
        endpoints.put("/guide/sports/1", "schedule_guide_sports_1.json");

        return endpoints;
    }

    /**
     * Holds fourteen airings: seven series episodes, three movie airings and four sports events.
     */
    public static Map<String, String> airingEndpointFilenames() {
        Map<String, String> endpoints = Maps.newHashMap();

        endpoints.put("/guide/series/episodes/1", "schedule_guide_series_episodes_1.json");
        endpoints.put("/guide/series/episodes/2", "schedule_guide_series_episodes_2.json");
        endpoints.put("/guide/series/episodes/3", "schedule_guide_series_episodes_3.json");
        endpoints.put("/guide/series/episodes/4", "schedule_guide_series_episodes_4.json");
        endpoints.put("/guide/series/episodes/5", "schedule_guide_series_episodes_5.json");
        endpoints.put("/guide/series/episodes/6", "schedule_guide_series_episodes_6.json");
        endpoints.put("/guide/series/episodes/7", "schedule_guide_series_episodes_7.json");

        endpoints.put("/guide/movies/airings/1", "schedule_guide_movies_airings_1.json");
        endpoints.put("/guide/movies/airings/2", "schedule_guide_movies_airings_2.json");
        endpoints.put("/guide/movies/airings/3", "schedule_guide_movies_airings_3.json");

        endpoints.put("/guide/sports/events/1", "schedule_guide_sports_events_1.json");
        endpoints.put("/guide/sports/events/2", "schedule_guide_sports_events_2.json");
        endpoints.put("/guide/sports/events/3", "schedule_guide_sports_events_3.json");
        endpoints.put("/guide/sports/events/4", "schedule_guide_sports_events_4.json");

        return endpoints;
    }

    /**
     * Merges the four maps into 32 entries. Their keys are all distinct; if two maps ever shared a
     * key, the later putAll would win, and the shows map comes last.
     */
    public static Map<String, String> allEndpointFilenames() {
        Map<String, String> endpoints = Maps.newHashMap();
        endpoints.putAll(collectionEndpointFilenames());
        endpoints.putAll(channelEndpointFilenames());
        endpoints.putAll(airingEndpointFilenames());
        endpoints.putAll(showEndpointFilenames());
        return endpoints;
    }

    /**
     * Parses each channel asset into a GuideChannel. The list follows HashMap iteration order, not
     * channel id order.
     */
    public static List<GuideChannel> loadChannels() throws IOException {
        List<GuideChannel> channels = Lists.newArrayList();
        for (Map.Entry<String, String> endpoint : channelEndpointFilenames().entrySet()) {
            String json = FileUtil.readString(SpockUtil.getTestAssetFile("model", endpoint.getValue()));
            channels.add(APIParser.fromJson(json, GuideChannel.class));
        }
        return channels;
    }

    public static Pair<GuideAiring, GuideShow> loadEpisodeAndSeries() throws IOException {
        return loadEpisodeAndSeries(null, null);
    }

    /**
     * Loads series episode 1 and series 1. A null datetime or duration keeps the fixture's own
     * value, and a non-null one replaces that field inside airing_details before parsing.
     */
    public static Pair<GuideAiring, GuideShow> loadEpisodeAndSeries(Date datetime, Long duration) throws IOException {
        String json = FileUtil.readString(SpockUtil.getTestAssetFile("model", "schedule_guide_series_episodes_1.json"));

        JsonObject object = APIParser.fromJson(json, JsonElement.class).getAsJsonObject();

        // Throws a NullPointerException if the fixture has no airing_details object.
        JsonObject airingDetails = object.get("airing_details").getAsJsonObject();

        if (datetime != null) {
            airingDetails.remove("datetime");
            // The date is written in RestDateTime's string form, the same form the fixtures are
            // parsed from.
            airingDetails.addProperty("datetime", new RestDateTime(datetime).toString());
        }

        if (duration != null) {
            airingDetails.remove("duration");
            airingDetails.addProperty("duration", duration);
        }

        // The edits were made on the object returned by get, and that object is then removed and
        // added back under the same key before the whole object is parsed.
        object.remove("airing_details");
        object.add("airing_details", airingDetails);

        // Parses the edited JsonObject directly, without turning it back into a string first.
        GuideAiring guideAiring = APIParser.fromJson(object, GuideAiring.class);

        GuideShow guideShow = APIParser.fromJson(FileUtil.readString(SpockUtil.getTestAssetFile("model", "schedule_guide_series_1.json")), GuideShow.class);

        return new Pair<>(guideAiring, guideShow);
    }

    public static Pair<GuideAiring, GuideShow> loadMovieAiringAndMovie() throws IOException {
        GuideAiring guideAiring = APIParser.fromJson(FileUtil.readString(SpockUtil.getTestAssetFile("model", "schedule_guide_movies_airings_1.json")), GuideAiring.class);

        GuideShow guideShow = APIParser.fromJson(FileUtil.readString(SpockUtil.getTestAssetFile("model", "schedule_guide_movies_1.json")), GuideShow.class);

        return new Pair<>(guideAiring, guideShow);
    }

    /**
     * The copy keeps the original episode 1 entry and appends the updated asset after it, so that
     * path ends up with both entries.
     */
    public static TestCase updatedFirstAiringTestCase() throws IOException {
        TestCase testCase = new TestCase(ScheduleTestCase.testCase);
        testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/series/episodes/1", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_series_episodes_1_updated.json"));
        return testCase;
    }

    public static TestCase replacedUpdatedFirstAiringTestCase() throws IOException {
        TestCase testCase = new TestCase(ScheduleTestCase.testCase);
        // Unlike updatedFirstAiringTestCase, this removes every GET entry for episode 1 first, so
        // the updated asset is the only one left for that path.
        testCase.removeAllResponsesForMethod(TestAPIMethod.GET, "/guide/series/episodes/1");
        testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/series/episodes/1", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_series_episodes_1_updated.json"));
        return testCase;
    }

}
