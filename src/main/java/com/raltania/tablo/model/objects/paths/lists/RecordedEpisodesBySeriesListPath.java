/*
 * Builds the request path for listing every recorded episode of one series, putting the series ID
 * into a template at construction. All three constructors end in the List-based one. It passes the
 * options to ListPath, throws IllegalArgumentException unless the given path's kind is
 * RECORDED_SERIES, and stores the resulting string that getPath returns.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class RecordedEpisodesBySeriesListPath extends ListPath {

    private static final String PATH_PATTERN = "/recordings/series/{seriesID}/episodes";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    private final ObjectPath mSeriesPath;
    private final String mPath;

    public RecordedEpisodesBySeriesListPath(ObjectPath series, List<QueryOption> options) {
        super(options);
        if (series.getKind() != ObjectKind.RECORDED_SERIES) {
            throw new IllegalArgumentException("Given object is not a series: " + series);
        }
        mSeriesPath = series;
        String seriesID = StringUtil.from(series.getObjectID());
        // The quoted placeholder is replaced literally, so a series ID of 7 yields
        // /recordings/series/7/episodes.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{seriesID}"), seriesID);
    }

    public RecordedEpisodesBySeriesListPath(ObjectPath series, QueryOption... options) {
        this(series, Arrays.asList(options));
    }

    public RecordedEpisodesBySeriesListPath(ObjectPath series) {
        // Passes a new empty, modifiable list when no options are given.
        this(series, new ArrayList<QueryOption>());
    }

    public ObjectPath getSeriesPath() {
        return mSeriesPath;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    @Override
    public String getPath() {
        return mPath;
    }
}
