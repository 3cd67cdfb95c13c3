/*
 * Builds the mock server script for a channel scan, layered on top of the responses from
 * GeneralTestCase.getConnectableTestCase(), so the connection steps come first. After those it
 * adds the server location, the channel info, three copies of scan 1, the scan's discovered list,
 * six discovered-channel records, the commit and a second channel info fetch. Each
 * appendJSONResponse call adds a method, a path, an HTTP status and a JSON asset from the "model"
 * test folder. Any IOException raised while the assets are fetched is passed on to the caller.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.test.testcases.GeneralTestCase;

import java.io.IOException;

public final class ChannelScanTestCase {
	public static TestCase getDefaultCase() throws IOException {
		TestCase testCase = GeneralTestCase.getConnectableTestCase();
		
		testCase.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_complete.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/info", 200, SpockUtil.getTestAssetFile("model", "channels_info_with_scan.json"));
		// Scan 1 is added three times with the same asset, so this path holds three 200 responses
		// rather than one.
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/1", 200, SpockUtil.getTestAssetFile("model", "channel_scan_1.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/1", 200, SpockUtil.getTestAssetFile("model", "channel_scan_1.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/1", 200, SpockUtil.getTestAssetFile("model", "channel_scan_1.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/1/discovered", 200, SpockUtil.getTestAssetFile("model", "channel_scan_1_discovered.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/discovered/1", 200, SpockUtil.getTestAssetFile("model", "channel_discovered_1.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/discovered/2", 200, SpockUtil.getTestAssetFile("model", "channel_discovered_2.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/discovered/3", 200, SpockUtil.getTestAssetFile("model", "channel_discovered_3.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/discovered/4", 200, SpockUtil.getTestAssetFile("model", "channel_discovered_4.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/discovered/5", 200, SpockUtil.getTestAssetFile("model", "channel_discovered_5.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/scans/discovered/6", 200, SpockUtil.getTestAssetFile("model", "channel_discovered_6.json"));
		// The commit is a POST answered with 204 No Content, paired with an empty asset file,
		// since that status carries no body.
		testCase.appendJSONResponse(TestAPIMethod.POST, "/channels/scans/1/commit", 204, SpockUtil.getTestAssetFile("model", "empty_file.json"));
		// Channel info is added again after the commit, using the same asset as the first fetch.
		testCase.appendJSONResponse(TestAPIMethod.GET, "/channels/info", 200, SpockUtil.getTestAssetFile("model", "channels_info_with_scan.json"));

		return testCase;
	}
	
}
