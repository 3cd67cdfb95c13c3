/*
 * Builds the guide episodes path for one series by filling the series ID into a path template. A
 * path of any other kind is rejected with IllegalArgumentException before any field is set.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class GuideEpisodesBySeriesSectionedListPath extends SectionedListPath {
    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    /**
     * The literal {seriesID} token is replaced once per instance; for a series whose ID string is
     * 123 the result is /views/guide/series/123/episodes.
     */
    private static final String PATH_PATTERN = "/views/guide/series/{seriesID}/episodes";

    private final String mPath;

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
    }

    private final ObjectPath mSeriesPath;

    public GuideEpisodesBySeriesSectionedListPath(ObjectPath seriesPath, List<QueryOption> queryOptions) {
        // The base constructor runs before the series check, and a null seriesPath throws a
        // NullPointerException at getKind.
        super(queryOptions);

        if(seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("Given object is not a series: " + seriesPath);
        }

        mSeriesPath = seriesPath;

        String seriesID = StringUtil.from(seriesPath.getObjectID());

        // Pattern.quote makes the braces match literally instead of being read as a regex
        // quantifier.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{seriesID}"), seriesID);
    }


    public GuideEpisodesBySeriesSectionedListPath(ObjectPath seriesPath, QueryOption... queryOptions) {
        this(seriesPath, Arrays.asList(queryOptions));
    }

    public GuideEpisodesBySeriesSectionedListPath(ObjectPath seriesPath) {
        this(seriesPath, new ArrayList<QueryOption>());
    }
}
