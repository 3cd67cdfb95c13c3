/*
 * Scripts the edit-location flow: a GET that finds no location, a PATCH that returns an incomplete
 * Ottawa location, and a GET that reads the same incomplete location back.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;

import java.io.IOException;

public final class EditLocationTestCase {
	public static TestCase getSuccessTestCase() throws IOException {
		TestCase testCase = new TestCase();
		
		testCase.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_none.json"));
		testCase.appendJSONResponse(TestAPIMethod.PATCH, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_incomplete.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_incomplete.json"));
		
		return testCase;
	}
	
	/**
	 * Returns a TestCase with no responses added, so none of the location requests has a prepared
	 * reply.
	 */
	public static TestCase getFailureTestCase() throws IOException {
		return new TestCase();
	}
}
