/*
 * Builds fixed fixtures for model tests: three resolved server records with distinct server IDs, a
 * resolver seeded from them, scripted HTTP response sets, and a helper that writes episode records
 * into test storage. The response builders build on one another. getConnectableTestCase registers
 * a base set of GET routes, and getRequestingTestCase, getConcurrentServerInfoTestCase and
 * getInFlightNotificationTestCase each start from that set and append more entries. All fields are
 * public, static and mutable, so every test that uses this class shares the same objects.
 */
package com.raltania.tablo.model.test.testcases;

import androidx.arch.core.util.Function;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.discovery.test.TestResolver;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.model.storage.test.TestStorage;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class GeneralTestCase {
    /**
     * Each of the three fixture sets pairs an AddressableTabloInfo with a ServerInfo that repeats
     * the same server ID and address string, and joins them in a ResolvedTabloInfo. Only the ID,
     * names and address differ between the sets.
     */
    public static AddressableTabloInfo addressableInfo1 = new AddressableTabloInfo("SID_5087B8002DE8", "tablo-one", "1.1.1.1");
    public static ServerInfo serverInfo1 = new ServerInfo("SID_5087B8002DE8",
            "Tablo One",
            new ServerInfo.Model(TabloType.DUAL, 2, true),
            ServerInfo.Product.TABLO,
            new ServerVersion(2, 2, 11), 1,
            "CacheKey",
            "1.1.1.1",
            true, ServerInfo.Availability.READY);
    public static ResolvedTabloInfo tabloInfo1 = new ResolvedTabloInfo(addressableInfo1, serverInfo1);

    public static AddressableTabloInfo addressableInfo2 = new AddressableTabloInfo("SID_5087B8002DE9", "tablo-two", "2.2.2.2");
    public static ServerInfo serverInfo2 = new ServerInfo("SID_5087B8002DE9",
            "Tablo Two",
            new ServerInfo.Model(TabloType.DUAL, 2, true),
            ServerInfo.Product.TABLO,
            new ServerVersion(2, 2, 11), 1,
            "CacheKey",
            "2.2.2.2",
            true,
            ServerInfo.Availability.READY);
    public static ResolvedTabloInfo tabloInfo2 = new ResolvedTabloInfo(addressableInfo2, serverInfo2);

    public static AddressableTabloInfo addressableInfo3 = new AddressableTabloInfo("SID_5087B8002DF0", "tablo-three", "3.3.3.3");
    public static ServerInfo serverInfo3 = new ServerInfo("SID_5087B8002DF0",
            "Tablo Three",
            new ServerInfo.Model(TabloType.DUAL, 2, true),
            ServerInfo.Product.TABLO,
            new ServerVersion(2, 2, 11), 1,
            "CacheKey",
            "3.3.3.3",
            true,
            ServerInfo.Availability.READY);
    public static ResolvedTabloInfo tabloInfo3 = new ResolvedTabloInfo(addressableInfo3, serverInfo3);

    /**
     * Keyed by getServerID(). The three IDs are distinct, so the map ends with three entries; a
     * repeated ID would make the later put replace the earlier record.
     */
    public static Map<String, ResolvedTabloInfo> resolveMap = Maps.newHashMap();
    static {
        // Static initialisers run in textual order, so this block fills the map before the
        // resolver field below is built from it. If resolver were declared above this block, it
        // would be constructed while the map is still empty.
        resolveMap.put(tabloInfo1.getServerID(), tabloInfo1);
        resolveMap.put(tabloInfo2.getServerID(), tabloInfo2);
        resolveMap.put(tabloInfo3.getServerID(), tabloInfo3);
    }

    public static TestResolver resolver =
            new TestResolver(resolveMap);

    /**
     * Registers one 200 response for each of eight GET routes. The bodies mix shared constants
     * from JSONTestFiles with asset files loaded through SpockUtil.
     */
    public static TestCase getConnectableTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, JSONTestFiles.SERVER_INFO);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/subscription", 200, JSONTestFiles.SERVER_SUBSCRIPTION_SUBSCRIBED);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/tuners", 200, JSONTestFiles.SERVER_TUNERS);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/harddrives", 200, JSONTestFiles.SERVER_HARDDRIVES);

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/guide/status", 200,
                SpockUtil.getTestAssetFile("model", "schedule_server_guide_status.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/update/info", 200,
                SpockUtil.getTestAssetFile("model", "server_update_info_available.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/location", 200,
                            SpockUtil.getTestAssetFile("model", "server_location_ottawa_complete.json"));

        tc.appendJSONResponse(TestAPIMethod.GET, "/settings/info", 200,
                SpockUtil.getTestAssetFile("model", "settings_info_1.json"));

        return tc;
    }

    public static TestCase getRequestingTestCase() throws IOException {
        TestCase tc = getConnectableTestCase();
        // On top of the base routes, this adds a PATCH on /server/info and a second GET
        // /server/info entry, so the case holds two GET responses for that path.
        tc.appendJSONResponse(TestAPIMethod.PATCH, "/server/info", 200, JSONTestFiles.SERVER_INFO);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, JSONTestFiles.SERVER_INFO);
        // /server/info/data is registered through appendDataResponse rather than
        // appendJSONResponse, with the same body as the JSON routes.
        tc.appendDataResponse(TestAPIMethod.GET, "/server/info/data", 200, JSONTestFiles.SERVER_INFO);
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info/bad", 200, JSONTestFiles.SERVER_INFO);
        // Only a status is given for this route; no body is passed.
        tc.appendJSONResponse(TestAPIMethod.GET, "/not_found", 404);
        return tc;
    }

    public static TestCase getConcurrentServerInfoTestCase() throws IOException {
        TestCase tc = getConnectableTestCase();
        // Appends a second GET /server/info response after the one already added by
        // getConnectableTestCase.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, JSONTestFiles.SERVER_INFO);

        return tc;
    }

    public static TestCase getServerInfoTestCase() throws IOException {
        // Unlike the builders above, this starts from an empty TestCase, so GET /server/info is
        // the only route with a response.
        TestCase tc = new TestCase();

        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, JSONTestFiles.SERVER_INFO);

        return tc;
    }

    public static TestCase getChangedServerInfoTestCase() throws IOException {
        TestCase tc = new TestCase();

        // The function edits the body element in place and returns the same object. addProperty
        // replaces any existing name value with New Name. Gson's getAsJsonObject throws
        // IllegalStateException if the body is not a JSON object.
        tc.appendJSONResponse(TestAPIMethod.GET, "/server/info", 200, JSONTestFiles.SERVER_INFO, new Function<JsonElement, JsonElement>() {
            @Override
            public JsonElement apply(JsonElement input) {
                input.getAsJsonObject().addProperty("name", "New Name");
                return input;
            }
        });

        return tc;
    }

    public static TestCase getInFlightNotificationTestCase() throws IOException {
        TestCase tc = getConnectableTestCase();
        // The same season asset is appended twice for the same GET path, so the case holds two
        // identical entries for it.
        tc.appendJSONResponse(TestAPIMethod.GET, "/guide/series/seasons/1", 200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_season_1.json"));
        tc.appendJSONResponse(TestAPIMethod.GET, "/guide/series/seasons/1", 200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_season_1.json"));

        return tc;
    }

    public static void addStaleEpisodesToStorage(TestStorage storage) {
        // Passing null makes the overload below stamp the records with the current time.
        addStaleEpisodesToStorage(storage, null);
    }

    /**
     * Writes four episode records, IDs 20 through 23, under paths built by string concatenation.
     * For example, "/recordings/series/episodes/" + 20 gives /recordings/series/episodes/20. Every
     * put uses the same timeStamp, so all four records share one time.
     */
    public static void addStaleEpisodesToStorage(TestStorage storage, Date timeStamp) {
        // A null timestamp is replaced by new Date(), taken once before any of the puts.
        if (timeStamp == null) {
            timeStamp = new Date();
        }

        NormalizedPath pathA = new NormalizedPath("/recordings/series/episodes/" + 20);
        storage.getSession().put(pathA, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_20.json"), timeStamp);
        NormalizedPath pathB = new NormalizedPath("/recordings/series/episodes/" + 21);
        storage.getSession().put(pathB, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_21.json"), timeStamp);
        NormalizedPath pathC = new NormalizedPath("/recordings/series/episodes/" + 22);
        storage.getSession().put(pathC, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_22.json"), timeStamp);
        NormalizedPath pathD = new NormalizedPath("/recordings/series/episodes/" + 23);
        storage.getSession().put(pathD, SpockUtil.getTestAssetFile("model", "recordings_series_1_episode_23.json"), timeStamp);
    }
}
