/*
 * Builds the path that lists the episodes of one guide season, e.g.
 * /guide/series/seasons/9/episodes for the season path /guide/series/seasons/9. The constructors
 * converge on the list-taking one, which gives the options to ListPath, checks that the kind is
 * exactly GUIDE_SEASON and fills the template once. Its config has no accepted options added.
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

/**
 * Supported query options:
 * none
 */
public final class GuideEpisodesBySeasonListPath extends ListPath {

    private static final String PATH_PATTERN = "/guide/series/seasons/{seasonID}/episodes";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();


    private final ObjectPath mSeasonPath;
    private final String mPath;


    /**
     * The check goes by kind, so /guide/series/9, whose kind is GUIDE_SERIES, throws
     * IllegalArgumentException.
     */
    public GuideEpisodesBySeasonListPath(ObjectPath seasonPath, List<QueryOption> queryOptions) {
        super(queryOptions);

        // Verify the given season.
        if (seasonPath.getKind() != ObjectKind.GUIDE_SEASON) {
            throw new IllegalArgumentException("Given object is not a season: " + seasonPath);
        }

        mSeasonPath = seasonPath;

        String seasonID = StringUtil.from(seasonPath.getObjectID());
        // Quoting the placeholder keeps replaceAll from treating its braces as regex syntax.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{seasonID}"), seasonID);
    }

    public GuideEpisodesBySeasonListPath(ObjectPath seasonPath, QueryOption... queryOptions) {
        this(seasonPath, Arrays.asList(queryOptions));
    }

    public GuideEpisodesBySeasonListPath(ObjectPath seasonPath) {
        this(seasonPath, new ArrayList<QueryOption>());
    }



    public ObjectPath getSeasonPath() {
        return mSeasonPath;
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
