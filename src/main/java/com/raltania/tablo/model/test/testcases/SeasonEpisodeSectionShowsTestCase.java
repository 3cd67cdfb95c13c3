/*
 * Provides fixtures for series 1's episodes grouped by season: the grouped view route, seasons 10
 * and 11, and episodes 20, 21, 22, 30 and 31. Each getter returns a new TestCase answering GET
 * routes with model asset JSON. Each add method puts the same assets into a TestStorage session
 * under the same routes, dated now or with a given date. The routes in getEpisodesTestCase and
 * addStaleEpisodesToStorage, and in getSeasonsTestCase and addStaleSeasonsToStorage, match one for
 * one, so adding an id means changing both methods of the pair.
 */
package com.raltania.tablo.model.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPaths;
import com.raltania.tablo.model.storage.test.TestStorage;

import java.io.IOException;
import java.util.Date;

public class SeasonEpisodeSectionShowsTestCase {
    /**
     * Assigned in the static block below instead of at declaration.
     */
    public static SectionedListPath recordedEpisodesPath;
    public static ObjectPath seriesPath;

    static {
        // seriesPath is set first because recordedEpisodesPath is built from it; swapping the two
        // lines would pass null to newRecordedEpisodesBySeriesPath.
        seriesPath = new ObjectPath(ObjectKind.RECORDED_SERIES, 1);
        recordedEpisodesPath = SectionedListPaths.newRecordedEpisodesBySeriesPath(seriesPath);
    }

    public static TestCase getEpisodeSectionedListTestCase() throws IOException {
        TestCase tc = new TestCase();
        // The view route embeds series id 1, matching seriesPath.
        tc.appendJSONResponse(TestAPIMethod.GET, "/views/recordings/series/1/episodes_by_season", 200, SpockUtil.getTestAssetFile("model", "views_recordings_series_1_episodes.json"));
        return tc;
    }

    public static TestCase getSeasonsTestCase() throws IOException {
        TestCase tc = new TestCase();
        // Season ids 10 and 11 each get a 200 response from their own asset file.
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/seasons/10", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_10.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/seasons/11", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_11.json"));
        return tc;
    }

    public static TestCase getEpisodesTestCase() throws IOException {
        TestCase tc = new TestCase();
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/20", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_20.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/21", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_21.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/22", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"));
        // Ids jump from 22 to 30; these five episodes are the same five that
        // addStaleEpisodesToStorage writes.
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/30", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_30.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/episodes/31", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_31.json"));
        return tc;
    }

    public static void addStaleEpisodeSectionedListToStorage(TestStorage storage) {
        // Uses the time of the call as the entry date.
        addStaleEpisodeSectionedListToStorage(storage, new Date());
    }

    public static void addStaleEpisodeSectionedListToStorage(TestStorage storage, Date date) {
        // Same route and asset file as getEpisodeSectionedListTestCase, so the stored entry and
        // the served response come from one source.
        NormalizedPath path = new NormalizedPath("/views/recordings/series/1/episodes_by_season");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "views_recordings_series_1_episodes.json"), date);
    }

    public static void addStaleSeasonsToStorage(TestStorage storage) {
        addStaleSeasonsToStorage(storage, new Date());
    }

    public static void addStaleSeasonsToStorage(TestStorage storage, Date date) {
        NormalizedPath path;
        // Both seasons share the date passed in.
        path = new NormalizedPath("/recordings/series/seasons/10");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_10.json"), date);
        path = new NormalizedPath("/recordings/series/seasons/11");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_season_11.json"), date);
    }

    public static void addStaleEpisodesToStorage(TestStorage storage) {
        addStaleEpisodesToStorage(storage, new Date());
    }

    public static void addStaleEpisodesToStorage(TestStorage storage, Date date) {
        // One reused path variable; each put pairs an episode id with the asset of the same id,
        // all under one date.
        NormalizedPath path;
        path = new NormalizedPath("/recordings/series/episodes/20");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_20.json"), date);
        path = new NormalizedPath("/recordings/series/episodes/21");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_21.json"), date);
        path = new NormalizedPath("/recordings/series/episodes/22");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), date);
        path = new NormalizedPath("/recordings/series/episodes/30");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_30.json"), date);
        path = new NormalizedPath("/recordings/series/episodes/31");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_31.json"), date);
    }
}
