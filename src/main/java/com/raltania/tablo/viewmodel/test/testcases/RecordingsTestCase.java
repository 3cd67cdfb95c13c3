/*
 * Builds scripted API responses for recording view-model tests. Each static factory creates a new
 * TestCase, appends entries of method, path, status and body, and returns it; most bodies are JSON
 * assets from the "model" test-asset folder. Nothing is shared between factories, so each call
 * starts from an empty TestCase. Some factories append the same path more than once, with
 * different methods, statuses or bodies. For example, episode 22 gets a GET, then a DELETE, then a
 * GET with 404.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;

import java.io.IOException;

import org.json.JSONException;

/**
 * Holds only static factories; asset-loading IOException, and JSONException where declared,
 * propagate to the test that calls them.
 */
public final class RecordingsTestCase {

    /**
     * Covers the shows view plus one detail entry per recording kind: series 1, movies 2, sports 3
     * and programs 4. Each id appears in one detail path here, and the asset name repeats the same
     * id.
     */
    public static TestCase getAllRecordingsTestCase() throws IOException {
        TestCase testCase = new TestCase();
        testCase.appendJSONResponse(TestAPIMethod.GET, "/views/recordings/shows", 200, SpockUtil.getTestAssetFile("model", "views_recordings_shows.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/1", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/movies/2", 200, SpockUtil.getTestAssetFile("model", "recordings_movies_2.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/sports/3", 200, SpockUtil.getTestAssetFile("model", "recordings_sports_3.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/programs/4", 200, SpockUtil.getTestAssetFile("model", "recordings_programs_4.json"));
        return testCase;
    }

    /**
     * Scripts the series 1 detail screen: the shows view, the series, its episode-by-season view,
     * seasons 10 and 11, episodes 20-22 and 30-31, then a watch and a delete.
     */
    public static TestCase getRecordedShowDetailsTestCase() throws IOException {
        TestCase testCase = new TestCase();
        testCase.appendJSONResponse(TestAPIMethod.GET, "/views/recordings/shows", 200, SpockUtil.getTestAssetFile("model", "views_recordings_shows.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/1", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1.json"));
        // Same path and asset as the entry above, appended as a second separate entry rather than
        // merged with it.
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/1", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1.json"));
        // Only seasons 10 and 11 and their episodes get entries below; the asset names tie each of
        // them to series 1.
        testCase.appendJSONResponse(TestAPIMethod.GET, "/views/recordings/series/1/episodes_by_season", 200, SpockUtil.getTestAssetFile("model", "views_recordings_series_1_episodes.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/seasons/10", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_10.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/seasons/11", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_11.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/20", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_20.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/21", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_21.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/30", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_30.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/31", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_31.json"));
        // Episode 22 is appended a second time, after all the other episode entries, with the same
        // asset as before.
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"));
        // The watch action is a POST on the episode's own path with a "/watch" suffix, and it has
        // its own response asset.
        testCase.appendJSONResponse(TestAPIMethod.POST, "/recordings/series/episodes/22/watch", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22_watch.json"));
        // A 204 delete for the whole series; empty_file.json fills the body argument, because the
        // other overload of appendJSONResponse takes no body at all.
        testCase.appendJSONResponse(TestAPIMethod.POST, "/recordings/series/1/delete", 204, SpockUtil.getTestAssetFile("model", "empty_file.json"));
        return testCase;
    }

    /**
     * Declares JSONException as well, because appendAndModifyJSONResponse is used here; the
     * factories that only call appendJSONResponse declare IOException alone.
     */
    public static TestCase getRecordedAiringDetailsTestCase() throws IOException, JSONException {
        TestCase testCase = new TestCase();
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/sports/events/50", 200, SpockUtil.getTestAssetFile("model", "recordings_sports_3_event_50.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/movies/airings/40", 200, SpockUtil.getTestAssetFile("model", "recordings_movies_2_airing_40.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/programs/airings/60", 200, SpockUtil.getTestAssetFile("model", "recordings_programs_4_airing_60.json"));
        // Two channel entries are appended, 94933 and 1, alongside the four airing kinds: episode
        // 22, sports event 50, movie airing 40 and program airing 60.
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/channels/94933", 200, SpockUtil.getTestAssetFile("model", "recordings_channels_94933.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/channels/1", 200, SpockUtil.getTestAssetFile("model", "recordings_channels_1.json"));
        // The last argument lists the fields that differ from the fixture: user_info.watched and
        // user_info.protected both set to true.
        testCase.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), "{\"user_info\": {\"watched\": true, \"protected\": true}}");
        // Carries the same overlay as the PATCH above, so the GET appended after it reports the
        // same user_info flags.
        testCase.appendAndModifyJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), "{\"user_info\": {\"watched\": true, \"protected\": true}}");
        return testCase;
    }

    /**
     * Only video_details.state differs from the plain episode 22 fixture, here set to "recording".
     * The next two factories set "finished" and "failed" the same way, and each of the three adds
     * channel 94933.
     */
    public static TestCase getRecordedAiringDetailsInProgressTestCase() throws IOException, JSONException {
        TestCase testCase = new TestCase();
        testCase.appendAndModifyJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), "{\"video_details\": {\"state\": \"recording\"}}");
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/channels/94933", 200, SpockUtil.getTestAssetFile("model", "recordings_channels_94933.json"));
        return testCase;
    }

    public static TestCase getRecordedAiringDetailsFinishedTestCase() throws IOException, JSONException {
        TestCase testCase = new TestCase();
        testCase.appendAndModifyJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), "{\"video_details\": {\"state\": \"finished\"}}");
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/channels/94933", 200, SpockUtil.getTestAssetFile("model", "recordings_channels_94933.json"));
        return testCase;
    }

    public static TestCase getRecordedAiringDetailsFailedTestCase() throws IOException, JSONException {
        TestCase testCase = new TestCase();
        testCase.appendAndModifyJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), "{\"video_details\": {\"state\": \"failed\"}}");
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/channels/94933", 200, SpockUtil.getTestAssetFile("model", "recordings_channels_94933.json"));
        return testCase;
    }

    /**
     * The overlay sets user_info.protected to true only, leaving watched as it is in the fixture.
     */
    public static TestCase getRecordedAiringDetailsProtectedTestCase() throws IOException, JSONException {
        TestCase testCase = new TestCase();
        testCase.appendAndModifyJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), "{\"user_info\": {\"protected\": true}}");
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/channels/94933", 200, SpockUtil.getTestAssetFile("model", "recordings_channels_94933.json"));
        return testCase;
    }

    /**
     * Appends episode 22 three times in sequence: a GET with 200, a DELETE with 204, then a GET
     * with 404. Both empty-body entries use the empty asset file.
     */
    public static TestCase getRecordedAiringDetailsDeletedTestCase() throws IOException {
        TestCase testCase = new TestCase();
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"));
        testCase.appendJSONResponse(TestAPIMethod.DELETE, "/recordings/series/episodes/22", 204, SpockUtil.getTestAssetFile("model", "empty_file.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 404, SpockUtil.getTestAssetFile("model", "empty_file.json"));
        testCase.appendJSONResponse(TestAPIMethod.GET, "/recordings/channels/94933", 200, SpockUtil.getTestAssetFile("model", "recordings_channels_94933.json"));
        return testCase;
    }

    /**
     * The only entry is a 500 on the shows view with no body argument. No asset is read, so this
     * factory declares no checked exception.
     */
    public static TestCase getAllRecordingsErrorTestCase() {
        TestCase testCase = new TestCase();
        testCase.appendJSONResponse(TestAPIMethod.GET, "/views/recordings/shows", 500);
        return testCase;
    }

}
