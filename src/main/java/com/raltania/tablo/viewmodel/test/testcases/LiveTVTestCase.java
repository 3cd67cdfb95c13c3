/*
 * Supplies mock data for the live TV channel list and the tuner screens. getChannelListTestCase
 * serves the guide status twice, the channel list, and one record for each of channels 1 to 5.
 * getMissingChannelTestCase starts from that case and swaps channel 3 for a 404.
 * loadFirstGuideChannel parses the same asset served for channel 1 directly into a GuideChannel,
 * without going through the mock server, so a test can compare what the view shows against it.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.common.utils.FileUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.objects.guide.GuideChannel;

import java.io.IOException;

public class LiveTVTestCase {
	public static TestCase getChannelListTestCase() throws IOException {
		TestCase testCase = new TestCase();
		
		// The guide status is appended twice with the same asset, so this path holds two 200
		// entries.
		testCase.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "schedule_server_guide_status.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "schedule_server_guide_status.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_channels.json"));
		
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/1", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_channels_1.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/2", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_channels_2.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/3", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_channels_3.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/4", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_channels_4.json"));
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/5", 200, SpockUtil.getTestAssetFile("model", "schedule_guide_channels_5.json"));
		
		return testCase;
	}
	
	public static GuideChannel loadFirstGuideChannel() throws IOException {
		GuideChannel result;
		
		// Reads the asset as text with FileUtil, then converts it with APIParser.fromJson into the
		// same model type the API would produce.
		String json = FileUtil.readString(SpockUtil.getTestAssetFile("model", "schedule_guide_channels_1.json"));
		result = APIParser.fromJson(json, GuideChannel.class);
		
		return result;
	}
	
	public static TestCase getMissingChannelTestCase() throws IOException {
		TestCase testCase = getChannelListTestCase();
		// All existing GET entries for channel 3 are removed first; otherwise the 200 response
		// from the base case would remain next to the new 404.
		testCase.removeAllResponsesForMethod(TestAPIMethod.GET, "/guide/channels/3");
		testCase.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/3", 404);
		
		return testCase;
	}
	
	public static TestCase getTunersTestCase() throws IOException {
		TestCase testCase = new TestCase();
		
		testCase.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, SpockUtil.getTestAssetFile("model", "schedule_server_tuners.json"));
		// The tuner list is appended twice, with the same asset both times.
		testCase.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, SpockUtil.getTestAssetFile("model", "schedule_server_tuners.json"));
		
		return testCase;
	}
}
