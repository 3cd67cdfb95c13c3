/*
 * Stands for the fixed /guide/airings list; its only variable part is the set of query options
 * handed straight to ListPath. Channel and schedule options are accepted, registered once in the
 * static block on a config shared by every instance.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

import java.util.List;

/**
 * Supported query options:
 * {@link ChannelQueryOption ChannelQueryOption}, {@link ScheduleQueryOption ScheduleQueryOption}
 */
public final class GuideAiringsListPath extends ListPath {

    private static final String PATH = "/guide/airings";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    static {
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
    }


    public GuideAiringsListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    public GuideAiringsListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    /**
     * No query options are passed to ListPath.
     */
    public GuideAiringsListPath() {
        super();
    }


    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }


    /**
     * The returned string is the same whatever options were given.
     */
    @Override
    public String getPath() {
        return PATH;
    }
}
