/*
 * Describes the recorded movies endpoint with a fixed path and a shared accepted-option set
 * returned by getQueryOptionConfig. The constructors forward their options unchanged to the base
 * class.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.WatchedQueryOption;

import java.util.List;

public final class RecordedMoviesSectionedListPath extends SectionedListPath {
    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    private static final String PATH = "/views/recordings/movies";

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        // Admits genre, channel and watched options; unlike the guide paths it has no schedule or
        // qualifier option.
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(WatchedQueryOption.class);
    }


    public RecordedMoviesSectionedListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    /**
     * Passes the array to the base varargs constructor rather than converting it to a list here.
     */
    public RecordedMoviesSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public RecordedMoviesSectionedListPath() {
        super();
    }
}
