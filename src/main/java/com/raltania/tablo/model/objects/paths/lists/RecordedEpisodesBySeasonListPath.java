/*
 * Builds the request path for listing the episodes of one recorded season, and fills the season's
 * ID into a path template once, at construction. The constructors all lead to the List-based one.
 * It hands the options to ListPath, rejects any ObjectPath whose kind is not RECORDED_SEASON, and
 * caches the finished path string, so getPath only returns it.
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
 * List of all episodes belonging to a specific season.
 */
public final class RecordedEpisodesBySeasonListPath extends ListPath {

    private static final String PATH_PATTERN = "/recordings/series/seasons/{seasonID}/episodes";
    /**
     * This config is shared by every instance, and no accepted options are added to it here.
     */
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    private final ObjectPath mSeasonPath;
    private final String mPath;

    public RecordedEpisodesBySeasonListPath(ObjectPath season, List<QueryOption> options) {
        super(options);
        if (season.getKind() != ObjectKind.RECORDED_SEASON) {
            throw new IllegalArgumentException("Given object is not a season: " + season);
        }
        mSeasonPath = season;
        String seasonID = StringUtil.from(season.getObjectID());
        // Pattern.quote makes the braces literal rather than a regex quantifier, so an object ID
        // of 42 gives /recordings/series/seasons/42/episodes.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{seasonID}"), seasonID);
    }

    public RecordedEpisodesBySeasonListPath(ObjectPath season, QueryOption... options) {
        this(season, Arrays.asList(options));
    }

    public RecordedEpisodesBySeasonListPath(ObjectPath season) {
        this(season, new ArrayList<QueryOption>());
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
