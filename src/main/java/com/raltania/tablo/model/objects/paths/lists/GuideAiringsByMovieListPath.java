/*
 * Builds the path for the airings of one guide movie by writing its numeric ID into
 * /guide/movies/{movieID}/airings. Every constructor ends in the list-based one, which passes the
 * options to ListPath, requires the kind GUIDE_MOVIE and builds the string once; getPath just
 * returns it. The static block registers ScheduleQueryOption as the sole accepted option.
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
 * Supported query options:
 * {@link ScheduleQueryOption ScheduleQueryOption}
 */
public final class GuideAiringsByMovieListPath extends ListPath {


    private static final String PATH_PATTERN = "/guide/movies/{movieID}/airings";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    private final ObjectPath mMoviePath;
    private final String mPath;

    static {
        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
    }


    /**
     * A movie airing path such as /guide/movies/airings/5 has kind GUIDE_MOVIE_AIRING and is
     * rejected here, since only the exact GUIDE_MOVIE kind is allowed.
     */
    public GuideAiringsByMovieListPath(ObjectPath moviePath, List<QueryOption> queryOptions) {
        super(queryOptions);

        // Verify the given movie.
        if (moviePath.getKind() != ObjectKind.GUIDE_MOVIE) {
            throw new IllegalArgumentException("Given object is not a movie: " + moviePath);
        }

        mMoviePath = moviePath;

        String movieID = StringUtil.from(moviePath.getObjectID());
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{movieID}"), movieID);
    }

    public GuideAiringsByMovieListPath(ObjectPath moviePath, QueryOption... queryOptions) {
        // Arrays.asList wraps the varargs array in a fixed-size list, which is empty when no
        // options are given.
        this(moviePath, Arrays.asList(queryOptions));
    }

    public GuideAiringsByMovieListPath(ObjectPath moviePath) {
        this(moviePath, new ArrayList<QueryOption>());
    }


    public ObjectPath getMoviePath() {
        return mMoviePath;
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
