/*
 * Describes the recorded shows endpoint with a fixed path and a shared accepted-option set
 * returned by getQueryOptionConfig.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.WatchedQueryOption;

import java.util.List;

public class RecordedShowsSectionedListPath extends SectionedListPath {
	private static final String PATH = "/views/recordings/shows";
    /**
     * Assigned once, in the static block at the end of the class; static initialisers run in
     * textual order when the class is initialised, before any instance exists.
     */
    private static final QueryOptionConfig OPTION_CONFIG;

    @Override
	public String getPath() {
		return PATH;
	}

    /**
     * Options are passed through unchanged; this class does not check their types itself.
     */
    public RecordedShowsSectionedListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    public RecordedShowsSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public RecordedShowsSectionedListPath() {
        super();
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    static {
        OPTION_CONFIG = new QueryOptionConfig();

        // Admits genre, channel and watched options only.
        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(WatchedQueryOption.class);
    }
}
