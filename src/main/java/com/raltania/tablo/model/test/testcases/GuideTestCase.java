/*
 * Builds one fixture for the whole guide: a GET response for /views/guide/shows, then one detail
 * response each for a series, a movie, a sport and a program. Every entry has status 200 and reads
 * its asset from the "model" test assets.
 */
package com.raltania.tablo.model.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;

import java.io.IOException;

public final class GuideTestCase {

    /**
     * Each object kind uses its own endpoint prefix, and ids 1 to 4 appear once each, spread
     * across the four kinds.
     */
    public static TestCase getAllGuideTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/views/guide/shows",
                200,
                SpockUtil.getTestAssetFile("model", "views_guide_shows.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/1",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/movies/2",
                200,
                SpockUtil.getTestAssetFile("model", "guide_movies_2.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/sports/3",
                200,
                SpockUtil.getTestAssetFile("model", "guide_sports_3.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/programs/4",
                200,
                SpockUtil.getTestAssetFile("model", "guide_programs_4.json")
        );

        return tc;
    }
}
