/*
 * Describes the guide sports endpoint as a fixed path plus a shared set of accepted option classes
 * returned by getQueryOptionConfig.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QualifierQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

public final class GuideSportsSectionedListPath extends SectionedListPath {
    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    private static final String PATH = "/views/guide/sports";

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        // Admits three option types, schedule, qualifier and channel; genre is not among them,
        // unlike the movie and series guide paths.
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(QualifierQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
    }

    /**
     * The schedule option reaches the base varargs constructor as a one-element array.
     */
    public GuideSportsSectionedListPath(ScheduleQueryOption scheduleQueryOption) {
        super(scheduleQueryOption);
    }

    /**
     * No List overload exists in this class.
     */
    public GuideSportsSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public GuideSportsSectionedListPath() {
        super();
    }
}
