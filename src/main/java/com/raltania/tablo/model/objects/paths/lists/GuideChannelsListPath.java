/*
 * Represents the fixed /guide/channels list path and hands its query options to ListPath
 * unchanged. KindQueryOption is the single accepted option, added in the static block to the
 * config that every instance returns.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.tablo.model.objects.paths.queryoptions.KindQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.List;

/**
 * Supported query options:
 * {@link KindQueryOption KindQueryOption}
 */
public class GuideChannelsListPath extends ListPath {

    /**
     * getPath returns this as is, whatever options are set.
     */
    private static final String PATH = "/guide/channels";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    static {
        OPTION_CONFIG.addAcceptedOption(KindQueryOption.class);
    }


    public GuideChannelsListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    public GuideChannelsListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public GuideChannelsListPath() {
        super();
    }


    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }


    @Override
    public String getPath() {
        return PATH;
    }
}
