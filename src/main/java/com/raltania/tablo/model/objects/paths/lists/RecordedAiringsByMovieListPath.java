/*
 * Builds the path listing recorded airings of one movie from a template and the movie's ID. The
 * list-taking constructor does all the work: super validates the options, then the kind is
 * checked, then the ID is substituted; the other two constructors only adapt their arguments.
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

public class RecordedAiringsByMovieListPath extends ListPath {
    private static final String PATH_PATTERN = "/recordings/movies/{movieID}/airings";

    /**
     * No option class is registered, so validation passes only for an empty list.
     */
    private static final QueryOptionConfig OPTION_CONFIG =
            new QueryOptionConfig();

    private final ObjectPath mMoviePath;
    private final String mPath;

    public RecordedAiringsByMovieListPath(ObjectPath moviePath,
            List<QueryOption> queryOptions) {
        super(queryOptions);
        // Any kind other than RECORDED_MOVIE throws, even if the options were valid.
        if (moviePath.getKind() != ObjectKind.RECORDED_MOVIE) {
            throw new IllegalArgumentException("Given object is not a movie: "
                    + moviePath);
        }

        mMoviePath = moviePath;
        String movieID = StringUtil.from(moviePath.getObjectID());
        // A movie ID of 5 gives /recordings/movies/5/airings.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{movieID}"), movieID);
    }
    public RecordedAiringsByMovieListPath(
            ObjectPath moviePath, QueryOption... queryOptions) {
        this(moviePath, Arrays.asList(queryOptions));
    }
    public RecordedAiringsByMovieListPath(ObjectPath moviePath) {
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
