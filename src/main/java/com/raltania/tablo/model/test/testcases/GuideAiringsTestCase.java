/*
 * Builds canned server fixtures for guide-airing tests. The static date ranges, paths and id lists
 * describe what a test expects. Each factory method returns a new TestCase filled by
 * appendJSONResponse calls, and each call pairs a GET path and status 200 with a JSON asset from
 * the "model" test assets. The airing request URLs are derived from the same constants, so a
 * 4-hour bucket appears as duration=14400 and the channel ids match channelPaths. Some factories
 * also pass a Function that mutates the JsonElement it receives, so one asset can yield an edited
 * variant. The methods hold no state of their own; callers read the static fields alongside them.
 */
package com.raltania.tablo.model.test.testcases;

import androidx.arch.core.util.Function;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.raltania.common.SpockUtil;
import com.raltania.tablo.model.api.internal.test.TestAPIMethod;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPath;
import com.raltania.tablo.model.objects.paths.lists.sectioned.SectionedListPaths;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Has only static members. The fields are public and non-final, so a test that reassigns one
 * changes it for every later reader in the same JVM.
 */
public class GuideAiringsTestCase {
    /**
     * Eight hours, 28,800,000 ms, which is twice BUCKET_LENGTH_MILLIS. That matches the two bucket
     * requests in getAiringListTestCase, starting at 13:00Z and 17:00Z.
     */
    public static long RANGE_LENGTH_MILLIS = TimeUnit.HOURS.toMillis(8);
    /**
     * Four hours, 14,400,000 ms. firstBucketDateRange uses it, and 13:00 plus one bucket gives the
     * 17:00 start of the second airings request.
     */
    public static long BUCKET_LENGTH_MILLIS = TimeUnit.HOURS.toMillis(4);
    /**
     * The same four hours in seconds, 14400, because the airings URLs carry duration in seconds
     * while the date ranges here are built from millisecond spans.
     */
    public static long BUCKET_LENGTH_SECONDS = TimeUnit.HOURS.toSeconds(4);

    /**
     * Static fields initialise top to bottom, so the length constants must stay declared above
     * these ranges, or they would be read as 0. All three ranges share the 13:00Z start and differ
     * only in span. If the literal fails to parse, createDateRange leaves the field null.
     */
    public static DateRange firstBucketDateRange =  createDateRange("2015-11-27T13:00:00Z", BUCKET_LENGTH_MILLIS);
    public static DateRange airingDateRange =  createDateRange("2015-11-27T13:00:00Z", RANGE_LENGTH_MILLIS);
    /**
     * The range plus half of itself: 28,800,000 + 14,400,000 = 43,200,000 ms, which is 12 hours.
     * It runs past 21:00 into a third bucket, and that bucket's 21:00 start is the request in
     * getChangedAiringDateRangeTestCase.
     */
    public static DateRange changedAiringDateRange = createDateRange("2015-11-27T13:00:00Z", RANGE_LENGTH_MILLIS + (RANGE_LENGTH_MILLIS / 2));
    /**
     * Built from the 8-hour airingDateRange, not the 12-hour changed range, so airingDateRange
     * must stay declared above this line or it would be null here.
     */
    public static SectionedListPath guideAiringsPath = SectionedListPaths.newGuideAiringsByChannelPath(airingDateRange);

    /**
     * Channel ids 1, 2 and 3, the same ids each airings URL lists as repeated channels[]
     * parameters (%5B%5D is the percent-encoded pair of brackets).
     */
    public static List<ObjectPath> channelPaths = Lists.newArrayList(
            new ObjectPath(ObjectKind.GUIDE_CHANNEL, 1),
            new ObjectPath(ObjectKind.GUIDE_CHANNEL, 2),
            new ObjectPath(ObjectKind.GUIDE_CHANNEL, 3)
    );

    /**
     * Series ids 1 through 8, matching the /guide/series/{id} responses appended by
     * getShowsTestCase.
     */
    public static List<ObjectPath> showsPaths = Lists.newArrayList(
            new ObjectPath(ObjectKind.GUIDE_SERIES, 1),
            new ObjectPath(ObjectKind.GUIDE_SERIES, 2),
            new ObjectPath(ObjectKind.GUIDE_SERIES, 3),
            new ObjectPath(ObjectKind.GUIDE_SERIES, 4),
            new ObjectPath(ObjectKind.GUIDE_SERIES, 5),
            new ObjectPath(ObjectKind.GUIDE_SERIES, 6),
            new ObjectPath(ObjectKind.GUIDE_SERIES, 7),
            new ObjectPath(ObjectKind.GUIDE_SERIES, 8)
    );

    /**
     * Episodes 45 and 80, the two episode responses appended after the third bucket in
     * getChangedAiringDateRangeTestCase. Both ids also appear among the responses of
     * getAiringsTestCase.
     */
    public static List<ObjectPath> changedAiringPaths = Lists.newArrayList(
            new ObjectPath(ObjectKind.GUIDE_EPISODE, 45),
            new ObjectPath(ObjectKind.GUIDE_EPISODE, 80)
    );

    /**
     * Appends two responses, one per 4-hour bucket of airingDateRange: starts 13:00Z and 17:00Z,
     * duration 14400 s, channels 1 to 3. Start times are percent-encoded literals (%3A for ':'),
     * so moving a bucket means editing that text, not a constant.
     */
    public static TestCase getAiringListTestCase() throws IOException {
        TestCase tc = new TestCase();

        // First bucket at 13:00Z, the start shared by every range above.
        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/views/guide/airings?duration=" + BUCKET_LENGTH_SECONDS +
                        "&start=2015-11-27T13%3A00%3A00Z" +
                        "&channels%5B%5D=1&channels%5B%5D=2&channels%5B%5D=3",
                200,
                SpockUtil.getTestAssetFile("model", "views_guide_airings_bucket_1.json")
        );

        // Second bucket at 13:00 + 4 h = 17:00Z; with the first it spans the 8 hours of
        // airingDateRange.
        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/views/guide/airings?duration=" + BUCKET_LENGTH_SECONDS +
                        "&start=2015-11-27T17%3A00%3A00Z" +
                        "&channels%5B%5D=1&channels%5B%5D=2&channels%5B%5D=3",
                200,
                SpockUtil.getTestAssetFile("model", "views_guide_airings_bucket_2.json")
        );

        return tc;
    }

    /**
     * Appends only the 13:00Z first-bucket request, with one airing removed from bucket 1's asset;
     * no 17:00 bucket response is added.
     */
    public static TestCase getChangedAiringListTestCase() throws IOException {
        TestCase tc = new TestCase();

        // Same method, URL and asset as the first request of getAiringListTestCase; only the
        // trailing Function differs.
        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/views/guide/airings?duration=" + BUCKET_LENGTH_SECONDS +
                        "&start=2015-11-27T13%3A00%3A00Z" +
                        "&channels%5B%5D=1&channels%5B%5D=2&channels%5B%5D=3",
                200,
                SpockUtil.getTestAssetFile("model", "views_guide_airings_bucket_1.json"),
                new Function<JsonElement, JsonElement>() {
                    // The function mutates the element it receives in place and returns that same
                    // element. It expects a top-level array whose first element is an object
                    // holding a "contents" array.
                    @Override
                    public JsonElement apply(JsonElement input) {
                        // Drop the last airing of the first section.

                        JsonArray series = input.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("contents");
                        // If the contents array is empty, the index becomes -1 and the remove call
                        // throws instead of dropping anything.
                        series.remove(series.size() - 1);

                        // Return resulting JSON.

                        return input;
                    }
                }
        );

        return tc;
    }

    /**
     * Covers the span that the 12-hour changedAiringDateRange adds beyond the first two buckets.
     * It appends that bucket's request, then detail responses for the episodes in
     * changedAiringPaths.
     */
    public static TestCase getChangedAiringDateRangeTestCase() throws IOException {
        TestCase tc = new TestCase();

        // 21:00Z = 13:00 + 8 h, the bucket right after the two that cover airingDateRange.
        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/views/guide/airings?duration=" + BUCKET_LENGTH_SECONDS +
                        "&start=2015-11-27T21%3A00%3A00Z" +
                        "&channels%5B%5D=1&channels%5B%5D=2&channels%5B%5D=3",
                200,
                SpockUtil.getTestAssetFile("model", "views_guide_airings_bucket_3.json")
        );

        // Episode requests use /guide/series/episodes/{id} with no series segment; the series
        // number appears only in the asset name.
        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/45",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4_episode_45.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/80",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_8_episode_80.json")
        );

        return tc;
    }

    /**
     * Series 1 is served from its unmodified asset, while sports 1 is served with the title inside
     * its "sport" object replaced.
     */
    public static TestCase getChangedShowsTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/1",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/sports/1",
                200,
                SpockUtil.getTestAssetFile("model", "guide_sports_1.json"),
                new Function<JsonElement, JsonElement>() {
                    // Expects an object with a "sport" member that is itself an object. If that
                    // member is missing, getAsJsonObject yields null and the add call throws a
                    // NullPointerException. add replaces any existing "title" value, since a
                    // JsonObject keeps one value per member name.
                    @Override
                    public JsonElement apply(JsonElement input) {
                        JsonObject object = input.getAsJsonObject();

                        // Change the title of the sport.

                        object.getAsJsonObject("sport").add("title", new JsonPrimitive("New NFL"));

                        // Return resulting JSON.

                        return object;
                    }
                }
        );

        return tc;
    }

    /**
     * One response per entry of showsPaths, series 1 to 8, each from its own unmodified asset.
     */
    public static TestCase getShowsTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/1",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/2",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_2.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/3",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_3.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/4",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/5",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_5.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/6",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_6.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/7",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_7.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/8",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_8.json")
        );

        return tc;
    }

    /**
     * Detail responses for 36 episodes with ids 10–15, 20–24, 30–33, 40–45, 50–52, 60–63, 70–73
     * and 80–83. The asset names file each id under series 1 to 8 by its tens digit.
     */
    public static TestCase getAiringsTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/10",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_episode_10.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/11",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_episode_11.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/12",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_episode_12.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/13",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_episode_13.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/14",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_episode_14.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/15",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_1_episode_15.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/20",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_2_episode_20.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/21",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_2_episode_21.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/22",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_2_episode_22.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/23",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_2_episode_23.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/24",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_2_episode_24.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/30",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_3_episode_30.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/31",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_3_episode_31.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/32",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_3_episode_32.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/33",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_3_episode_33.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/40",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4_episode_40.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/41",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4_episode_41.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/42",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4_episode_42.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/43",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4_episode_43.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/44",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4_episode_44.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/45",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_4_episode_45.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/50",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_5_episode_50.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/51",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_5_episode_51.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/52",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_5_episode_52.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/60",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_6_episode_60.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/61",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_6_episode_61.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/62",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_6_episode_62.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/63",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_6_episode_63.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/70",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_7_episode_70.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/71",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_7_episode_71.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/72",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_7_episode_72.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/73",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_7_episode_73.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/80",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_8_episode_80.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/81",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_8_episode_81.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/82",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_8_episode_82.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/series/episodes/83",
                200,
                SpockUtil.getTestAssetFile("model", "guide_series_8_episode_83.json")
        );

        return tc;
    }

    /**
     * The channel list endpoint plus one detail response for each of channels 1, 2 and 3; list and
     * items are separate requests.
     */
    public static TestCase getChannelsTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/channels",
                200,
                SpockUtil.getTestAssetFile("model", "guide_channels.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/channels/1",
                200,
                SpockUtil.getTestAssetFile("model", "guide_channels_1.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/channels/2",
                200,
                SpockUtil.getTestAssetFile("model", "guide_channels_2.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/channels/3",
                200,
                SpockUtil.getTestAssetFile("model", "guide_channels_3.json")
        );

        return tc;
    }

    /**
     * Variant of getChannelsTestCase: the list loses one element, and only channels 1 and 2 get
     * detail responses.
     */
    public static TestCase getChangedChannelsTestCase() throws IOException {
        TestCase tc = new TestCase();

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/channels",
                200,
                SpockUtil.getTestAssetFile("model", "guide_channels.json"),
                new Function<JsonElement, JsonElement>() {
                    @Override
                    public JsonElement apply(JsonElement input) {
                        // Remove channel index 2.

                        JsonArray array = input.getAsJsonArray();
                        // Indices are zero-based, so this removes the third element. A list with
                        // fewer than three entries would make remove throw.
                        array.remove(2);

                        // Return edited array.

                        return array;
                    }
                }
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/channels/1",
                200,
                SpockUtil.getTestAssetFile("model", "guide_channels_1.json")
        );

        tc.appendJSONResponse(
                TestAPIMethod.GET,
                "/guide/channels/2",
                200,
                SpockUtil.getTestAssetFile("model", "guide_channels_2.json")
        );

        return tc;
    }

    // Helpers.

    private static DateRange createDateRange(String startTime, long timespan) {
        // Wraps DateRange.createWithOffsetFrom so static field initialisers can call it without
        // handling the checked ParseException. The start is a UTC timestamp literal, and timespan
        // is a length in milliseconds.
        DateRange dateRange = null;

        try {
            dateRange = DateRange.createWithOffsetFrom(startTime, timespan);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // After a ParseException, the stack trace is printed and null is returned. A bad literal
        // therefore shows up later as a null field rather than as a failed class load.
        return dateRange;
    }
}
