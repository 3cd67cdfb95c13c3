/*
 * Describes the recorded series endpoint as a fixed path and a set of accepted option classes that
 * is filled once and shared by every instance. The constructors pass their options through
 * unchanged.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.WatchedQueryOption;

import java.util.List;

public class RecordedSeriesSectionedListPath extends SectionedListPath {
	private static final String PATH = "/views/recordings/series";

    @Override
	public String getPath() {
		return PATH;
	}

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        // Genre, channel and watched options are admitted, the same three as the recorded movie,
        // show and sport paths.
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(WatchedQueryOption.class);
    }


	public RecordedSeriesSectionedListPath(List<QueryOption> queryOptions) {
		super(queryOptions);
	}

    /**
     * Forwards the array unchanged to the base varargs constructor.
     */
    public RecordedSeriesSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public RecordedSeriesSectionedListPath() {
        super();
    }
}
