/*
 * Builds scripted fixtures for settings view-model tests. It defines two fake resolved servers,
 * shared through a resolver map and a discoverer list, plus factory methods that return TestCase
 * objects loaded with canned JSON responses keyed by HTTP method and path. Most scenarios start
 * from getDefaultTestCase, which covers server, settings, recording-quality and guide-channel
 * reads, and then append the PATCH or POST an action sends plus a follow-up GET that carries the
 * changed state. Some scenarios instead build a fresh TestCase that spells out an initial load and
 * a reload. Two start from GeneralTestCase.getConnectableTestCase and replace selected entries.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.discovery.test.TestDiscoverer;
import com.raltania.tablo.model.discovery.test.TestResolver;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.model.test.testcases.GeneralTestCase;
import com.raltania.tablo.model.test.testcases.JSONTestFiles;

import java.io.IOException;
import java.util.Map;

/**
 * Static holder of fixtures only; every member is static, so tests read the fields directly and
 * call the factories without an instance.
 */
public final class SettingsTestCase {

    /**
     * Network-level identity of the first fake server; its server ID string is the same one
     * serverInfo1 carries, so the two halves of tabloInfo1 describe one device.
     */
    public static AddressableTabloInfo addressableInfo1 = new AddressableTabloInfo("SID_5087B8002DE8",
                                                                                   "tablo-one",
                                                                                   "1.1.1.1");
    /**
     * Server details for the first fake device. They match serverInfo2 in model, product, version
     * and the remaining flags, and differ only in server ID, display name and address. A test can
     * therefore tell the two devices apart by those three values alone.
     */
    public static ServerInfo serverInfo1 = new ServerInfo("SID_5087B8002DE8",
                                                          "Tablo One",
                                                          new ServerInfo.Model(TabloType.DUAL, 2, true),
                                                          ServerInfo.Product.TABLO,
                                                          new ServerVersion(2, 2, 11),
                                                          1,
                                                          "CacheKey",
                                                          "1.1.1.1",
                                                          true,
                                                          ServerInfo.Availability.READY);
    /**
     * Joins the addressable and server halves into the resolved form that the resolver map and the
     * discoverer list both hold.
     */
    public static ResolvedTabloInfo tabloInfo1 = new ResolvedTabloInfo(addressableInfo1, serverInfo1);

    /**
     * Network-level identity of the second fake server, with its own server ID and address so it
     * never collides with the first in resolveMap.
     */
    public static AddressableTabloInfo addressableInfo2 = new AddressableTabloInfo("SID_5087B8002DE9",
                                                                                   "tablo-two",
                                                                                   "2.2.2.2");
    /**
     * Server details for the second device. It is kept identical to serverInfo1 apart from ID,
     * name and address, so behaviour that depends on model or version is the same for both
     * devices.
     */
    public static ServerInfo serverInfo2 = new ServerInfo("SID_5087B8002DE9",
                                                          "Tablo Two",
                                                          new ServerInfo.Model(TabloType.DUAL, 2, true),
                                                          ServerInfo.Product.TABLO,
                                                          new ServerVersion(2, 2, 11),
                                                          1,
                                                          "CacheKey",
                                                          "2.2.2.2",
                                                          true,
                                                          ServerInfo.Availability.READY);
    /**
     * Second resolved device, added after tabloInfo1 in both the resolver map and the discoverer
     * list.
     */
    public static ResolvedTabloInfo tabloInfo2 = new ResolvedTabloInfo(addressableInfo2, serverInfo2);

    /**
     * Lookup of resolved devices by server ID, filled by the static block below and handed to the
     * resolver. It is a plain HashMap, so iteration order is not tied to insertion order.
     */
    public static Map<String, ResolvedTabloInfo> resolveMap = Maps.newHashMap();

    static {
        // Keys come from getServerID on the resolved info; the two devices use distinct IDs, so
        // the map ends up with two entries. Giving both the same ID would make the second put
        // replace the first, leaving one.
        resolveMap.put(tabloInfo1.getServerID(), tabloInfo1);
        resolveMap.put(tabloInfo2.getServerID(), tabloInfo2);
    }

    /**
     * Static initializers run in textual order, so the static block above has already filled
     * resolveMap when this resolver is constructed. Moving this field above that block would hand
     * the resolver an empty map at construction time.
     */
    public static TestResolver resolver = new TestResolver(resolveMap);

    /**
     * Discovery list with tabloInfo1 first and tabloInfo2 second; tests that depend on discovery
     * order see the devices in this order.
     */
    public static TestDiscoverer discoverer = new TestDiscoverer(Lists.newArrayList(tabloInfo1, tabloInfo2));

    /**
     * Baseline script shared by most scenarios: one 200 GET response each for server info,
     * subscription (trial), hard drives, tuners, guide status, update info (an update available)
     * and location, followed by settings info, the recording-quality list and its four entries,
     * and the channel list with three channels. Any IOException from reading an asset file
     * propagates to the caller.
     */
    public static TestCase getDefaultTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, SpockUtil.getTestAssetFile("model", "server_harddrives.json"));
        // Tuner data comes from the JSONTestFiles constant rather than an asset file, unlike the
        // other entries here.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, JSONTestFiles.SERVER_TUNERS);
        // Guide status is built from the base asset with guide_seeded forced to true, so the
        // default scenario starts from a seeded guide whatever the file itself says.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"), "{\"guide_seeded\": true}");
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200, SpockUtil.getTestAssetFile("model", "server_update_info_available.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_complete.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
        // Each quality from 1 to 4 gets its own GET entry. Scenarios that PATCH the recording
        // quality point at one of these paths; the invalid-quality scenario points at a number
        // outside this set.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
        // Channel list plus three per-channel entries. getGuideSeededTestCase adds the list alone,
        // without these per-channel entries.
        tc.appendJSONResponse(TestAPIMethod.GET, "/guide/channels", 200, SpockUtil.getTestAssetFile("model", "guide_channels.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/1", 200, SpockUtil.getTestAssetFile("model", "guide_channels_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/2", 200, SpockUtil.getTestAssetFile("model", "guide_channels_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/guide/channels/3", 200, SpockUtil.getTestAssetFile("model", "guide_channels_3.json"));

        return tc;
    }

    /**
     * Scenario where a subscription refresh turns the trial into a paid subscription. The default
     * trial responses come first, and the entries appended here add the refreshed state.
     */
    public static TestCase getTriggerSubscriptionTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // The POST to the refresh endpoint answers with the subscribed payload, the same file the
        // later GET returns, so the refresh result and the follow-up read agree.
        tc.appendJSONResponse(TestAPIMethod.POST, "/server/subscription/refresh", 200, SpockUtil.getTestAssetFile("model", "server_subscription_subscribed.json"));
        // Second GET /server/subscription entry, appended after the default trial one. It carries
        // the subscribed state for the read made after the refresh.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_subscribed.json"));

        return tc;
    }
    
    /**
     * Mirror of the subscription scenario: the refresh and the follow-up read both return the
     * no-subscription payload instead of the subscribed one.
     */
    public static TestCase getTriggerUnsubscriptionTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        tc.appendJSONResponse(TestAPIMethod.POST, "/server/subscription/refresh", 200, SpockUtil.getTestAssetFile("model", "server_subscription_none.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_none.json"));

        return tc;
    }
    
    /**
     * Scenario with no hard drive attached. It is built from an empty TestCase rather than the
     * default. The script covers an initial load of server and settings data, then a reload that
     * reads subscription, drives, settings, guide status, server info and recording qualities
     * again. Channel entries are not included here.
     */
    public static TestCase getNoHardDrivesTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
        // The body is an empty JSON array, so the parsed drive list has zero entries rather than
        // being absent.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, "[]");
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, JSONTestFiles.SERVER_TUNERS);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200, SpockUtil.getTestAssetFile("model", "server_update_info_available.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_complete.json"));

        // Only one settings-info entry is in the initial block; the reload section below supplies
        // three more.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        // Reload settings
        
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
        // The reload reads drives again and gets the empty array a second time, so the no-drive
        // state holds across both loads.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, "[]");
        
        // Three identical settings-info entries in a row give the reload up to three reads of the
        // same settings before the later entries are reached.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        // Guide status and server info are scripted again for the reload, using the same
        // unmodified files as the initial block.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));
        
        // Recording qualities appear only in the reload section of this scenario, not in the
        // initial block above.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
        
        return tc;
    }
    
    /**
     * Same script as the no-drive scenario, except that both hard-drive reads return the
     * multiple-drives asset instead of an empty array. Keep the two methods in step when changing
     * the reload sequence.
     */
    public static TestCase getMultipleHardDrivesTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
        // Multiple-drives asset for the initial load; the reload below uses the same file, so the
        // drive list is stable across loads.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, SpockUtil.getTestAssetFile("model", "server_harddrives_multiple.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, JSONTestFiles.SERVER_TUNERS);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200, SpockUtil.getTestAssetFile("model", "server_update_info_available.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_complete.json"));

        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        // Reload settings
        
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
        // Reload drive read, matching the initial one so the test sees no change in drives after
        // the reload.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, SpockUtil.getTestAssetFile("model", "server_harddrives_multiple.json"));
        
        // Three settings-info reads for the reload, mirroring the no-drive scenario exactly.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));
        
        // Quality list and its four entries come last in the reload, after guide status and server
        // info.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
        
        return tc;
    }
    
    /**
     * Turning auto-delete off: the default script followed by a PATCH and a GET that both report
     * auto_delete_recordings as false.
     */
    public static TestCase getTurnOffAutodeleteTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // The PATCH answer already carries the new value. A view model that reads the PATCH body
        // and one that re-reads via GET therefore see the same state.
        tc.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"auto_delete_recordings\": false}");
        // Follow-up GET appended after the default settings-info entry, repeating the value the
        // PATCH returned.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"auto_delete_recordings\": false}");

        return tc;
    }
    
    /**
     * Turning auto-delete on. Unlike the off case, the PATCH returns the base settings file
     * unchanged, and only the follow-up GET forces auto_delete_recordings to true.
     */
    public static TestCase getTurnOnAutodeleteTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // The PATCH body is the unmodified asset, so the value it carries is whatever
        // settings_info_1.json holds.
        tc.appendJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        // The state the test expects after the change is set on this GET by overlaying
        // auto_delete_recordings true on the base file.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"auto_delete_recordings\": true}");

        return tc;
    }
    
    /**
     * Turning the LED on. It is built from a fresh TestCase so that the very first settings read
     * can report the LED as off, which the default script does not do. The initial load has no
     * channel entries.
     */
    public static TestCase getTurnLEDOnTestCase() throws IOException {
        TestCase tc = new TestCase();

      tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, SpockUtil.getTestAssetFile("model", "server_harddrives.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, JSONTestFiles.SERVER_TUNERS);
      tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200, SpockUtil.getTestAssetFile("model", "server_update_info_available.json"));

      tc.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_complete.json"));

      // Initial settings read with led overridden to off, giving the test a known starting state
      // to switch from.
      tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"led\": \"off\"}");
      tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
      // The PATCH and the GET after it both return the unmodified base settings, so the LED value
      // the test sees afterwards is whatever the asset file holds.
      tc.appendJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
      tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        
        return tc;
    }
    
    /**
     * Turning the LED off from the default state: the PATCH response and the follow-up GET both
     * overlay led off.
     */
    public static TestCase getTurnLEDOffTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // Both entries use the same fragment, so the PATCH result and the re-read agree on the new
        // LED value.
        tc.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"led\": \"off\"}");
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"led\": \"off\"}");

        return tc;
    }
    
    /**
     * Dimming the LED, shaped like the off case but with led set to dim in both the PATCH and the
     * follow-up GET.
     */
    public static TestCase getTurnLEDDimTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        tc.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"led\": \"dim\"}");
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"led\": \"dim\"}");

        return tc;
    }
    
    /**
     * Changing the recording quality to the second quality entry. Both responses overlay
     * recording_quality with the path of quality 2, one of the four paths the default script
     * serves.
     */
    public static TestCase getUpdateRecordingQualityTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // The value is a resource path, not a number, matching the paths under
        // /settings/recording_qualities scripted in the default case.
        tc.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"recording_quality\": \"/settings/recording_qualities/2\"}");
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"recording_quality\": \"/settings/recording_qualities/2\"}");

        return tc;
    }
    
    /**
     * Rejected recording-quality change: the PATCH answers with status 400, and the follow-up GET
     * returns the unmodified settings. A test can check that the earlier quality is kept.
     */
    public static TestCase getInvalidRecordingQualityTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // Quality 10 points outside the four quality entries the default script serves, and the
        // status 400 marks the request as rejected even though a settings body is still attached.
        tc.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/settings/info", 400, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"recording_quality\": \"/settings/recording_qualities/10\"}");
        // The re-read after the failure uses the plain asset, so the settings show no trace of the
        // rejected value.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        return tc;
    }
    
    /**
     * Turning off recording of duplicates is expressed as setting exclude_duplicates to true in
     * both the PATCH answer and the follow-up GET.
     */
    public static TestCase getTurnOffRecordDuplicatesTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        tc.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"exclude_duplicates\": true}");
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"exclude_duplicates\": true}");

        return tc;
    }
    
    /**
     * Turning on recording of duplicates. The inherited settings-info GET is swapped for one that
     * starts with exclude_duplicates true, the quality entries are re-added, and then a plain
     * PATCH and GET follow.
     */
    public static TestCase getTurnOnRecordDuplicatesTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // Clears the GET /settings/info entries inherited from the default script, so the first
        // settings read is the modified one appended next rather than the unmodified default.
        tc.removeAllResponsesForMethod(TestAPIMethod.GET, "/settings/info");
        // Starting state: duplicates are excluded, which is what the test switches away from.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"exclude_duplicates\": true}");
        // The quality list and its entries are appended again, after the new starting settings
        // entry. This puts them after the default script's own quality entries.
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
        // The PATCH and the re-read both return the plain asset, so the state after the change is
        // whatever settings_info_1.json holds for exclude_duplicates.
        tc.appendJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        return tc;
    }
    
    /**
     * Turning off extension of live recordings: the PATCH answer and the follow-up GET both
     * overlay extend_live_recordings false.
     */
    public static TestCase getTurnOffExtendLiveRecordingsTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        tc.appendAndModifyJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"extend_live_recordings\": false}");
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"extend_live_recordings\": false}");

        return tc;
    }
    
    /**
     * Turning on extension of live recordings. It starts from
     * GeneralTestCase.getConnectableTestCase rather than the default script, replaces the settings
     * read with one that reports the setting as false, then scripts the qualities, a plain PATCH
     * and a plain re-read.
     */
    public static TestCase getTurnOnExtendLiveRecordingsTestCase() throws IOException {
        TestCase tc = GeneralTestCase.getConnectableTestCase();

        // Removes whatever GET /settings/info entries the connectable case holds, so the starting
        // settings read is the one appended below.
        tc.removeAllResponsesForMethod(TestAPIMethod.GET, "/settings/info");
        // Starting state for the toggle: extend_live_recordings false.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"extend_live_recordings\": false}");
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
        // The PATCH and the re-read return the unmodified asset, so the resulting value comes from
        // settings_info_1.json itself.
        tc.appendJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        return tc;
    }
    
    /**
     * Guide already seeded, built on the connectable case. The guide-status GET is replaced by one
     * with guide_seeded true, and the recording qualities and the channel list are added.
     */
    public static TestCase getGuideSeededTestCase() throws IOException {
        TestCase tc = GeneralTestCase.getConnectableTestCase();

        // Drops the guide-status entries from the connectable case so that the seeded response
        // appended next is the one the guide-status read gets.
        tc.removeAllResponsesForMethod(TestAPIMethod.GET, "/server/guide/status");
        // The base guide-status file with guide_seeded overlaid as true.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"), "{\"guide_seeded\": true }");
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
        // Only the channel list is added, without per-channel entries like those the default
        // script has for channels 1 to 3.
        tc.appendJSONResponse(TestAPIMethod.GET, "/guide/channels", 200, SpockUtil.getTestAssetFile("model", "guide_channels.json"));

        return tc;
    }
    
    /**
     * A guide refresh that has just finished. The POST to the refresh endpoint and the follow-up
     * guide-status GET both carry the same overlay: guide_seeded true plus fixed last_update and
     * limit timestamps.
     */
    public static TestCase getGuideUpdateJustCompletedTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // The refresh answer uses the guide-status file as its body, so the POST reports the new
        // guide state directly.
        tc.appendAndModifyJSONResponse(TestAPIMethod.POST, "/server/guide/refresh", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"), "{\"guide_seeded\": true, \"last_update\": \"2013-05-15T11:30:00Z\", \"limit\" : \"2014-06-08T00:00Z\"}");
        // The re-read repeats the exact overlay used by the POST, so a test comparing timestamps
        // from either response gets the same values.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"), "{\"guide_seeded\": true, \"last_update\": \"2013-05-15T11:30:00Z\", \"limit\" : \"2014-06-08T00:00Z\"}");

        return tc;
    }
    
    /**
     * Guide data arriving after a new subscription. A subscribed subscription response and an
     * updated guide status are appended after the default trial and seeded responses, without any
     * POST.
     */
    public static TestCase getGuideUpdateAfterNewSubscriptionTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // Appended after the default trial entry, so the subscription path has both a trial and a
        // subscribed response scripted.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_subscribed.json"));
        // Same guide-status overlay as the just-completed refresh scenario, so both scenarios
        // present identical guide timestamps.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"), "{\"guide_seeded\": true, \"last_update\": \"2013-05-15T11:30:00Z\", \"limit\" : \"2014-06-08T00:00Z\"}");

        return tc;
    }
    
    /**
     * Firmware update finished. The POST that starts the update and the update-info GET after it
     * both return the no-update-available payload, replacing the available state from the default
     * script.
     */
    public static TestCase getNewFirmwareAfterUpdateTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // The start request answers with the update-info body, so its result already shows no
        // further update pending.
        tc.appendJSONResponse(TestAPIMethod.POST, "/server/update/start", 200, SpockUtil.getTestAssetFile("model", "server_update_info_none.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200, SpockUtil.getTestAssetFile("model", "server_update_info_none.json"));

        return tc;
    }

    /**
     * Firmware already current. Built from a fresh TestCase whose update-info read returns the
     * no-update payload from the first load, unlike the default script. Every settings read in the
     * initial and reload blocks overlays extend_live_recordings false, while the final PATCH and
     * GET return the plain asset.
     */
    public static TestCase getFirmwareUpToDateTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, SpockUtil.getTestAssetFile("model", "server_harddrives.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, JSONTestFiles.SERVER_TUNERS);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200, SpockUtil.getTestAssetFile("model", "server_location_ottawa_complete.json"));
        // The only update-info read in this scenario returns the no-update payload, so the test
        // never sees an update on offer.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200, SpockUtil.getTestAssetFile("model", "server_update_info_none.json"));

        // Initial settings read with extend_live_recordings forced to false.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"extend_live_recordings\": false}");


        // Start of the reload block, mirroring the reload sequence in the hard-drive scenarios but
        // using the single-drive asset.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, SpockUtil.getTestAssetFile("model", "server_subscription_trial.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, SpockUtil.getTestAssetFile("model", "server_harddrives.json"));

        // Three settings reads for the reload, all with the same false overlay as the initial
        // read.
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"extend_live_recordings\": false}");

        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"extend_live_recordings\": false}");
        tc.appendAndModifyJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"), "{\"extend_live_recordings\": false}");

        // Guide status and server info for the reload, both from unmodified files.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200, SpockUtil.getTestAssetFile("model", "server_guide_status_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, SpockUtil.getTestAssetFile("model", "server_info.json"));

        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/1", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/2", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_2.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/3", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_3.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/recording_qualities/4", 200, SpockUtil.getTestAssetFile("model", "settings_recording_qualities_4.json"));
        // The closing PATCH and GET use the plain asset, ending the script with the unmodified
        // settings.
        tc.appendJSONResponse(TestAPIMethod.PATCH, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200, SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        return tc;
    }

    /**
     * A newer firmware appearing after the default state. A second update-info GET with a
     * different available-update file is appended after the default one.
     */
    public static TestCase getEvenNewerFirmwareAvailableTestCase() throws IOException {
        TestCase tc = getDefaultTestCase();

        // The default script's update-info entry still comes before this one, so the path has two
        // available-update payloads: the default file first, then this second file.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200, SpockUtil.getTestAssetFile("model", "server_update_info_available_2.json"));

        return tc;
    }
}
