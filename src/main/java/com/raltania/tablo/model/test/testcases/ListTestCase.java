/*
 * Holds fixed object paths, API requests and canned responses for recorded series 1, its season 10
 * and that season's episodes 20 to 23. The getters build TestCase objects that answer GET routes
 * with JSON read from the model test assets. The add methods write the same assets straight into a
 * TestStorage session under the matching normalized paths. The static fields and the literal
 * routes in the methods name the same resources, so changing an id or endpoint in one place needs
 * the same change in the other.
 */
package com.raltania.tablo.model.test.testcases;

import androidx.arch.core.util.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.lists.ListPath;
import com.raltania.tablo.model.objects.paths.lists.ListPaths;
import com.raltania.tablo.model.storage.test.TestStorage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ListTestCase {
    public static ObjectPath seriesPath = new ObjectPath(ObjectKind.RECORDED_SERIES, 1);
    /**
     * Derived from seriesPath during class initialization, so it must stay declared after
     * seriesPath; reassigning seriesPath later does not update it.
     */
    public static NormalizedPath seriesNormalizedPath = seriesPath.getNormalized();
    /**
     * Same route literal that addStaleSeriesToStorage stores the series asset under.
     */
    public static String seriesEndpoint = "/recordings/series/1";
    public static APIRequest seriesResource = APIRequest.GET(seriesEndpoint);

    public static ObjectPath seasonPath = new ObjectPath(ObjectKind.RECORDED_SEASON, 10);
    /**
     * Its route, /recordings/series/seasons/10/episodes, is the one getEpisodeListTestCase answers
     * and addStaleEpisodesListToStorage writes.
     */
    public static ListPath episodesListPath = ListPaths.newRecordedEpisodesBySeasonPath(seasonPath);
    public static APIRequest episodesListResource = APIRequest.GET("/recordings/series/seasons/10/episodes");

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException; entry i lines up with entry i of episodeResources and with
     * ids 20 to 23 in the methods below.
     */
    public static List<ObjectPath> episodePaths = Arrays.asList(
            new ObjectPath(ObjectKind.RECORDED_EPISODE, 20),
            new ObjectPath(ObjectKind.RECORDED_EPISODE, 21),
            new ObjectPath(ObjectKind.RECORDED_EPISODE, 22),
            new ObjectPath(ObjectKind.RECORDED_EPISODE, 23));
    public static List<APIRequest> episodeResources = Arrays.asList(
            APIRequest.GET("/recordings/series/episodes/20"),
            APIRequest.GET("/recordings/series/episodes/21"),
            APIRequest.GET("/recordings/series/episodes/22"),
            APIRequest.GET("/recordings/series/episodes/23"));

    public static TestCase getEpisodeListTestCase() throws IOException {
        // Builds on the connectable base case rather than an empty TestCase, then adds the season
        // 10 episode list route with status 200.
        TestCase tc = GeneralTestCase.getConnectableTestCase();
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/seasons/10/episodes", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_10_episodes.json"));
        return tc;
    }

    public static TestCase getEpisodesTestCase() throws IOException {
        // Adds one 200 response per episode id 20, 21, 22 and 23, each from its own asset file, on
        // top of the connectable base case.
        TestCase tc = GeneralTestCase.getConnectableTestCase();
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/20", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_20.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/21", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_21.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/23", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_23.json"));
        return tc;
    }

    /**
     * The only route, /recordings/series, answers 200 with an empty JSON array, and no asset file
     * is read.
     */
    public static TestCase getEmptyListTestCase() {
        TestCase tc = new TestCase();
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series", 200, "[]");
        return tc;
    }

    public static TestCase getChangedEpisodesListTestCase() throws IOException {
        // Unlike getEpisodeListTestCase this starts from an empty TestCase and passes a transform
        // that edits the parsed season 10 episode list.
        TestCase tc = new TestCase();
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/seasons/10/episodes", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_10_episodes.json"), new Function<JsonElement, JsonElement>() {
            @Override
            public JsonElement apply(JsonElement toProcess) {
                // getAsJsonArray throws IllegalStateException if the asset is not a JSON array; it
                // returns the same element, so the removal below changes it in place.
                JsonArray jsonArray = toProcess.getAsJsonArray();
                // The size check keeps remove from being called with index -1; an array of four
                // items becomes three by dropping the last, and an empty one is returned
                // unchanged.
                if (jsonArray.size() > 0) {
                    jsonArray.remove(jsonArray.size() - 1);
                }
                return jsonArray;
            }
        });
        return tc;
    }

    public static void addStaleSeriesToStorage(TestStorage storage) {
        NormalizedPath path = new NormalizedPath("/recordings/series/1");
        // Uses the put overload without a date, unlike the episode helpers below.
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1.json"));
    }

    public static void addStaleEpisodesListToStorage(TestStorage storage) {
        NormalizedPath path = new NormalizedPath("/recordings/series/seasons/10/episodes");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_10_episodes.json"));
    }

    public static void addStaleEpisodesToStorage(TestStorage storage) {
        // Stamps all four episode entries with the time of the call.
        addStaleEpisodesToStorage(storage, new Date());
    }

    public static void addStaleEpisodesToStorage(TestStorage storage, Date date) {
        // One path variable is reused for the four puts; each pairs an episode id with the asset
        // file of the same id, all under the same date.
        NormalizedPath path;
        path = new NormalizedPath("/recordings/series/episodes/20");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_20.json"), date);
        path = new NormalizedPath("/recordings/series/episodes/21");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_21.json"), date);
        path = new NormalizedPath("/recordings/series/episodes/22");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), date);
        path = new NormalizedPath("/recordings/series/episodes/23");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_23.json"), date);
    }
}
