/*
 * Names JSON asset files under the "model" test-assets location as File constants, grouped into
 * server, views and recordings-series fixtures. Each is a plain File built from a parent and a
 * file name, so nothing is opened or checked for existence when the class loads; a missing asset
 * only fails when a test reads it.
 */
package com.raltania.tablo.model.test.testcases;

import com.raltania.common.SpockUtil;

import java.io.File;

/**
 * Holds constants only; every field is public, static and final, so the File objects are shared by
 * all tests.
 */
public final class JSONTestFiles 
{
    public static final File EMPTY_FILE = new File(
            SpockUtil.getTestAssets("model"), "empty_file.json"
    );

    public static final File SERVER_INFO = new File(
            SpockUtil.getTestAssets("model"), "server_info.json"
    );

    /**
     * The three subscription constants differ only in their suffix, none, trial and subscribed, so
     * a test selects the subscription state by choosing the constant.
     */
    public static final File SERVER_SUBSCRIPTION_NONE = new File(
            SpockUtil.getTestAssets("model"), "server_subscription_none.json"
    );

    public static final File SERVER_SUBSCRIPTION_TRIAL = new File(
            SpockUtil.getTestAssets("model"), "server_subscription_trial.json"
    );

    public static final File SERVER_SUBSCRIPTION_SUBSCRIBED = new File(
            SpockUtil.getTestAssets("model"), "server_subscription_subscribed.json"
    );

    public static final File SERVER_TUNERS = new File(
            SpockUtil.getTestAssets("model"), "server_tuners.json"
    );

    public static final File SERVER_HARDDRIVES = new File(
            SpockUtil.getTestAssets("model"), "server_harddrives.json"
    );

    // Views

    public static final File VIEWS_RECORDINGS_SHOWS = new File(
            SpockUtil.getTestAssets("model"), "views_recordings_shows.json"
    );

    // Series

    public static final File RECORDINGS_SERIES_1 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1.json"
    );

    public static final File VIEWS_RECORDINGS_SERIES_1_EPISODES = new File(
            SpockUtil.getTestAssets("model"), "views_recordings_series_1_episodes.json"
    );

    /**
     * Constant names here drop the series segment that the file names keep:
     * RECORDINGS_SERIES_SEASONS_10 resolves to recordings_series_1_season_10.json. Search by file
     * name, not by constant name.
     */
    public static final File RECORDINGS_SERIES_SEASONS_10 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_season_10.json"
    );

    public static final File RECORDINGS_SERIES_SEASONS_11 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_season_11.json"
    );

    public static final File RECORDINGS_SERIES_EPISODES_20 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_episode_20.json"
    );

    public static final File RECORDINGS_SERIES_EPISODES_21 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_episode_21.json"
    );

    public static final File RECORDINGS_SERIES_EPISODES_22 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_episode_22.json"
    );

    public static final File RECORDINGS_SERIES_EPISODES_30 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_episode_30.json"
    );

    public static final File RECORDINGS_SERIES_EPISODES_31 = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_episode_31.json"
    );

    /**
     * Shares episode id 22 with RECORDINGS_SERIES_EPISODES_22 but points to a separate asset
     * carrying the _watch suffix.
     */
    public static final File RECORDINGS_SERIES_EPISODES_22_WATCH = new File(
            SpockUtil.getTestAssets("model"), "recordings_series_1_episode_22_watch.json"
    );
}
