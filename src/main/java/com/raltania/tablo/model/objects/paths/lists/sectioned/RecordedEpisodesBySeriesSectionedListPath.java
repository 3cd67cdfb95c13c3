/*
 * Builds the recordings episodes-by-season path for one recorded series by filling its ID into a
 * template. Only a path of kind RECORDED_SERIES is accepted; any other kind, including a guide
 * series, raises IllegalArgumentException.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RecordedEpisodesBySeriesSectionedListPath extends SectionedListPath {
	private static final String PATH_PATTERN = "/views/recordings/series/{seriesID}/episodes_by_season";

	@Override
	public String getPath() {
		return mPath;
	}

    /**
     * Stays empty, since no option class is added to it.
     */
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

	private final ObjectPath mSeriesPath;
	private final String mPath;

	public RecordedEpisodesBySeriesSectionedListPath(ObjectPath seriesPath, List<QueryOption> queryOptions) {
		// The base constructor runs before the kind check, and a null seriesPath throws a
		// NullPointerException at getKind.
		super(queryOptions);

		if(seriesPath.getKind() != ObjectKind.RECORDED_SERIES) {
			throw new IllegalArgumentException("Given object is not a series: " + seriesPath);
		}

		mSeriesPath = seriesPath;

		String seriesID = StringUtil.from(seriesPath.getObjectID());

		// Pattern.quote lets the braces match literally; a series whose ID string is 45 gives
		// /views/recordings/series/45/episodes_by_season.
		mPath = PATH_PATTERN.replaceAll(Pattern.quote("{seriesID}"), seriesID);
	}


    public RecordedEpisodesBySeriesSectionedListPath(ObjectPath seriesPath, QueryOption... queryOptions) {
        this(seriesPath, Arrays.asList(queryOptions));
    }

	public RecordedEpisodesBySeriesSectionedListPath(ObjectPath seriesPath) {
        this(seriesPath, new ArrayList<QueryOption>());
	}


    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }
}
