/*
 * Sets up the guide screen with one GET for the guide views list, followed by one detail record
 * for each of four kinds: series 1, movie 2, sport 3 and program 4.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;

import java.io.IOException;

public final class GuideTestCase {
	public static TestCase getAllGuideTestCase() throws IOException {
		TestCase testCase = new TestCase();
		
		testCase.appendJSONResponse(TestAPIMethod.GET, "/views/guide/shows", 200, SpockUtil.getTestAssetFile("model", "views_guide_shows.json"));
		
		// The ids 1 to 4 in these paths match the numbers in the asset names, with one asset for
		// each guide kind.
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/series/1", 200, SpockUtil.getTestAssetFile("model", "guide_series_1.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/movies/2", 200, SpockUtil.getTestAssetFile("model", "guide_movies_2.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/sports/3", 200, SpockUtil.getTestAssetFile("model", "guide_sports_3.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/programs/4", 200, SpockUtil.getTestAssetFile("model", "guide_programs_4.json"));
		
		return testCase;
	}
}
