/*
 * Sets up fixtures for the sectioned recorded-shows list and its four shows: a series (1), a movie
 * (2), a sport (3) and a manual program (4). The getters return new TestCase objects that answer
 * GET routes with model asset JSON, one for the shows view and one per show. The add methods put
 * the same assets into a TestStorage session under those routes, dated with a given or the current
 * time. getChangedShowListTestCase serves the view with its last element dropped, giving a list
 * that differs from the one addStaleShowListToStorage stores.
 */
package com.raltania.tablo.model.test.testcases;

import androidx.arch.core.util.Function;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.List;

public class RecordedShowsTestCase {
    public static SectionedListPath allShowsPath = SectionedListPaths.newRecordedShowsPath();
    /**
     * Guava's Lists.newArrayList returns a mutable ArrayList; order and ids follow the routes in
     * getShowsTestCase: series 1, movie 2, sport 3, manual program 4.
     */
    public static List<ObjectPath> showsPaths = Lists.newArrayList(
            new ObjectPath(ObjectKind.RECORDED_SERIES, 1),
            new ObjectPath(ObjectKind.RECORDED_MOVIE, 2),
            new ObjectPath(ObjectKind.RECORDED_SPORT, 3),
            new ObjectPath(ObjectKind.RECORDED_MANUAL_PROGRAM, 4)
    );
    /**
     * New ObjectPath instances with the same kinds and ids as the first two entries of showsPaths.
     */
    public static List<ObjectPath> lastSectionShowPaths = Lists.newArrayList(
            new ObjectPath(ObjectKind.RECORDED_SERIES, 1),
            new ObjectPath(ObjectKind.RECORDED_MOVIE, 2)
    );

    public static TestCase getShowListTestCase() throws IOException {
        TestCase tc = new TestCase();
        // Every getter here starts from an empty TestCase, unlike the episode getters in
        // ListTestCase, which build on the connectable base case.
        tc.appendJSONResponse(TestAPIMethod.GET, "/views/recordings/shows", 200, SpockUtil.getTestAssetFile("model", "views_recordings_shows.json"));
        return tc;
    }

    public static TestCase getShowsTestCase() throws IOException {
        TestCase tc = new TestCase();
        // Each kind has its own route segment: series under /recordings/series, movie under
        // /recordings/movies, sport under /recordings/sports, manual program under
        // /recordings/programs.
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/series/1", 200, SpockUtil.getTestAssetFile("model", "recordings_series_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/movies/2", 200, SpockUtil.getTestAssetFile("model", "recordings_movies_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/sports/3", 200, SpockUtil.getTestAssetFile("model", "recordings_sports_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/recordings/programs/4", 200, SpockUtil.getTestAssetFile("model", "recordings_programs_4.json"));
        return tc;
    }

    public static TestCase getChangedShowListTestCase() throws IOException {
        TestCase tc = new TestCase();
        tc.appendJSONResponse(TestAPIMethod.GET, "/views/recordings/shows", 200, SpockUtil.getTestAssetFile("model", "views_recordings_shows.json"), new Function<JsonElement, JsonElement>() {
            @Override
            public JsonElement apply(JsonElement toProcess) {
                // Same trim as in ListTestCase: the array is edited in place, an array of n items
                // becomes n - 1 by losing its last one, and an empty one comes back unchanged.
                JsonArray jsonArray = toProcess.getAsJsonArray();
                if (jsonArray.size() > 0) {
                    jsonArray.remove(jsonArray.size() - 1);
                }
                return jsonArray;
            }
        });
        return tc;
    }

    public static void addStaleShowListToStorage(TestStorage storage) {
        // Defaults the stored date to the moment of the call.
        addStaleShowListToStorage(storage, new Date());
    }

    public static void addStaleShowListToStorage(TestStorage storage, Date date) {
        NormalizedPath path = new NormalizedPath("/views/recordings/shows");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "views_recordings_shows.json"), date);
    }

    public static void addStaleShowsToStorage(TestStorage storage) {
        addStaleShowsToStorage(storage, new Date());
    }

    public static void addStaleShowsToStorage(TestStorage storage, Date date) {
        // Writes the four show assets under the same routes that getShowsTestCase answers, all
        // stamped with one date.
        NormalizedPath path;
        path = new NormalizedPath("/recordings/series/1");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_series_1.json"), date);
        path = new NormalizedPath("/recordings/movies/2");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_movies_2.json"), date);
        path = new NormalizedPath("/recordings/sports/3");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_sports_3.json"), date);
        path = new NormalizedPath("/recordings/programs/4");
        storage.getSession().put(path, SpockUtil.getTestAssetFile("model", "recordings_programs_4.json"), date);
    }
}
