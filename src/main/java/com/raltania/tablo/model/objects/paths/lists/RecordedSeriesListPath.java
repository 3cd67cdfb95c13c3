/*
 * Provides the fixed request path for listing all recorded series, together with the query options
 * it permits.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.WatchedQueryOption;

import java.util.List;

public final class RecordedSeriesListPath extends ListPath {

    private static final String PATH = "/recordings/series";
    /**
     * One config is shared by all instances and is filled once by the static block below, which
     * registers genre, channel and watched options as the accepted kinds.
     */
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();
    static {
        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(WatchedQueryOption.class);
    }

    public RecordedSeriesListPath(List<QueryOption> options) {
        super(options);
    }

    public RecordedSeriesListPath(QueryOption... options) {
        super(options);
    }

    /**
     * Relies on ListPath's no-argument constructor, so no options are supplied.
     */
    public RecordedSeriesListPath() {}

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    @Override
    public String getPath() {
        return PATH;
    }
}
