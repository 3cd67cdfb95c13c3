/*
 * Describes the guide's airings-by-channel endpoint as a fixed path plus a set of accepted option
 * classes that getQueryOptionConfig returns. The constructors hand their options straight to the
 * matching base-class constructors.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelListQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.DateRangeQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.List;

public class GuideAiringsByChannelSectionedListPath extends SectionedListPath {
    private static final String PATH = "/views/guide/airings_by_channel";

    @Override
    public String getPath() {
        return PATH;
    }

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        // Built once when the class is initialised and shared by every instance; it admits exactly
        // two option types, a date range and a channel list.
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(DateRangeQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelListQueryOption.class);
    }

    public GuideAiringsByChannelSectionedListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    public GuideAiringsByChannelSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public GuideAiringsByChannelSectionedListPath() {
        super();
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }
}
