/*
 * Builds the guide seasons path for one series by filling the series ID into a template. Options
 * go through ListPath validation first, then the object kind is checked, and the finished path is
 * stored once for getPath.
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

public final class GuideSeasonsBySeriesListPath extends ListPath {

    private static final String PATH_PATTERN = "/guide/series/{seriesID}/seasons";

    /**
     * Nothing is registered, so only an empty option list passes validation; any option makes
     * construction fail with IllegalArgumentException.
     */
    private static final QueryOptionConfig OPTION_CONFIG =
            new QueryOptionConfig();

    private final ObjectPath mSeriesPath;
    private final String mPath;

    public GuideSeasonsBySeriesListPath(ObjectPath seriesPath,
                                        List<QueryOption> queryOptions) {
        super(queryOptions);
        // Only a GUIDE_SERIES path is accepted; other kinds throw after the option check in super
        // has already run.
        if (seriesPath.getKind() != ObjectKind.GUIDE_SERIES) {
            throw new IllegalArgumentException("Given object is not a series: "
                    + seriesPath);
        }

        mSeriesPath = seriesPath;
        String seriesID = StringUtil.from(seriesPath.getObjectID());
        // Pattern.quote keeps the braces literal; a series ID of 7 yields /guide/series/7/seasons.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{seriesID}"),
                seriesID);
    }
    public GuideSeasonsBySeriesListPath(ObjectPath seriesPath,
                                        QueryOption... queryOptions) {
        this(seriesPath, Arrays.asList(queryOptions));
    }
    public GuideSeasonsBySeriesListPath(ObjectPath seriesPath) {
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
