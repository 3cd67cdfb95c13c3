/*
 * Describes the guide series endpoint with a fixed path and a shared set of four accepted option
 * classes, filled once at class initialisation.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QualifierQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

public final class GuideSeriesSectionedListPath extends SectionedListPath {
    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    private static final String PATH = "/views/guide/series";

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        // Schedule, qualifier, genre and channel options are admitted; the movie star-rating
        // options are not.
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(QualifierQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
    }


    /**
     * Forwards the single schedule option to the base varargs constructor as a one-element array.
     */
    public GuideSeriesSectionedListPath(ScheduleQueryOption scheduleQueryOption) {
        super(scheduleQueryOption);
    }

    /**
     * There is no List overload, so callers holding a list must pass an array instead.
     */
    public GuideSeriesSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public GuideSeriesSectionedListPath() {
        super();
    }
}
