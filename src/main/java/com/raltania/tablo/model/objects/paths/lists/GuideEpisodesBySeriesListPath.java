/*
 * Turns a guide series path into the path for its episodes, e.g. /guide/series/3 becomes
 * /guide/series/3/episodes. The two other constructors delegate to the list-taking one, which
 * passes the options to ListPath, accepts only the GUIDE_SERIES kind and builds the string once
 * for getPath. ScheduleQueryOption is registered as accepted in the static block, on a config
 * shared by every instance.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the {@link ObjectKind#GUIDE_EPISODE GUIDE_EPISODE} objects of a guide series.
 *
 * Supported query options:
 * {@link ScheduleQueryOption ScheduleQueryOption}
 */
public class GuideEpisodesBySeriesListPath extends ListPath {

    private static final String PATH_PATTERN = "/guide/series/{seriesID}/episodes";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();


    private final ObjectPath mSeriesPath;
    private final String mPath;

    static {
        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
    }


    /**
     * ObjectKind.fromPath tries GUIDE_SEASON and GUIDE_EPISODE before GUIDE_SERIES. So a path like
     * /guide/series/seasons/4 gets kind GUIDE_SEASON and is refused here, even though it shares
     * the /guide/series/ prefix.
     */
    public GuideEpisodesBySeriesListPath(ObjectPath seriesPath, List<QueryOption> queryOptions) {
        super(queryOptions);

        // Verify the given series.
        if (seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("Given object is not a series: " + seriesPath);
        }

        mSeriesPath = seriesPath;

        String seriesID = StringUtil.from(seriesPath.getObjectID());
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{seriesID}"), seriesID);
    }

    public GuideEpisodesBySeriesListPath(ObjectPath seriesPath, QueryOption... queryOptions) {
        this(seriesPath, Arrays.asList(queryOptions));
    }

    public GuideEpisodesBySeriesListPath(ObjectPath seriesPath) {
        // Uses an empty list, so no query options are set.
        this(seriesPath, new ArrayList<QueryOption>());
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
