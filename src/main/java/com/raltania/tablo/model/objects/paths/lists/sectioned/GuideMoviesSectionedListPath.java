/*
 * Describes the guide movies endpoint as a fixed path and the option classes it accepts. The
 * accepted set is filled once in a static block and returned by getQueryOptionConfig for every
 * instance.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.MaxStarRatingMovieQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.MinStarRatingMovieQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QualifierQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.UnratedStarRatingMovieQueryFilter;

public final class GuideMoviesSectionedListPath extends SectionedListPath {
    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    private static final String PATH = "/views/guide/movies";

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        // Seven option types are admitted: schedule, qualifier, channel, genre, minimum and
        // maximum star rating, and the unrated-rating filter.
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(QualifierQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(MinStarRatingMovieQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(MaxStarRatingMovieQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(UnratedStarRatingMovieQueryFilter.class);
    }

    /**
     * The schedule option goes to the base varargs constructor as a one-element array; a call with
     * a single ScheduleQueryOption picks this overload because it is the more specific one.
     */
    public GuideMoviesSectionedListPath(ScheduleQueryOption scheduleQueryOption) {
        super(scheduleQueryOption);
    }

    /**
     * No List overload is declared here, so callers holding a list must convert it to an array
     * first.
     */
    public GuideMoviesSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public GuideMoviesSectionedListPath() {
        super();
    }
}
