/*
 * Builds failing live-watch scenarios for the player: each one serves channel 1 with status 200,
 * then answers the POST to /guide/channels/1/watch with an error. The disk, video, tuner and
 * signal getters differ only in the JSON body sent with status 503, which
 * watchLiveErrorTestCaseWithFilename loads from the model assets. getInternalErrorTestCase instead
 * returns 500 with no body.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;

import java.io.IOException;

public final class PlayerErrorsTestCase {
	
	public static TestCase getDiskUnavailableTestCase() throws IOException {
		return watchLiveErrorTestCaseWithFilename("error_playback_failed_disk_unavailable.json");
	}
	
	public static TestCase getNoVideoTestCase() throws IOException {
		return watchLiveErrorTestCaseWithFilename("error_playback_failed_no_video.json");
	}
	
	public static TestCase getNoTunerAvailableTestCase() throws IOException {
		return watchLiveErrorTestCaseWithFilename("error_playback_failed_no_tuner_available.json");
	}
	
	public static TestCase getNoSignalLockTestCase() throws IOException {
		return watchLiveErrorTestCaseWithFilename("error_playback_failed_no_signal_lock.json");
	}
	
	public static TestCase getInternalErrorTestCase() throws IOException {
		TestCase tc = new TestCase();
		
		// Watch request fails with a server side error and no body
		tc.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/1", 200, SpockUtil.getTestAssetFile("model", "guide_channels_1.json"));
		tc.appendJSONResponse(TestAPIMethod.POST, "/guide/channels/1/watch", 500);
		
		return tc;
	}
	
	/**
	 * filename names a file in the model asset folder, and that file becomes the body of the 503
	 * watch response.
	 */
	private static TestCase watchLiveErrorTestCaseWithFilename(String filename) throws IOException {
		TestCase tc = new TestCase();
		
		tc.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/1", 200, SpockUtil.getTestAssetFile("model", "guide_channels_1.json"));
		tc.appendJSONResponse(TestAPIMethod.POST, "/guide/channels/1/watch", 503, SpockUtil.getTestAssetFile("model", filename));
		
		return tc;
	}
	
}
