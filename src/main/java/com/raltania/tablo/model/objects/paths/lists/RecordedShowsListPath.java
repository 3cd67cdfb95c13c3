/*
 * Supplies the constant request path for listing recorded shows, along with the option classes its
 * queries accept.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.WatchedQueryOption;

import java.util.List;

public final class RecordedShowsListPath extends ListPath {

    private static final String PATH = "/recordings/shows";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();
    static {
        // Runs once at class load and registers genre, channel and watched options in this shared
        // config, which every instance uses.
        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(WatchedQueryOption.class);
    }

    public RecordedShowsListPath(List<QueryOption> options) {
        super(options);
    }

    public RecordedShowsListPath(QueryOption... options) {
        // Varargs options go straight to the matching ListPath constructor, while the per-object
        // path classes here turn them into a list themselves.
        super(options);
    }

    public RecordedShowsListPath() {}

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    @Override
    public String getPath() {
        return PATH;
    }
}
