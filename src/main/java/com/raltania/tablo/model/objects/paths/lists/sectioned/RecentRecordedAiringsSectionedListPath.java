/*
 * Binds the recent-recordings endpoint to a fixed path and an accepted-option set that never has a
 * class added. All three constructors end in the List constructor, so the base class always
 * receives a List.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Path listing recently recorded airings.
 */
public final class RecentRecordedAiringsSectionedListPath extends SectionedListPath {
	// Non-private members

    @Override
    public String getPath() {
        return PATH_PATTERN;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    // Private members

    private static final String PATH_PATTERN = "/views/recordings/recent";

    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    // Constructors

    public RecentRecordedAiringsSectionedListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    public RecentRecordedAiringsSectionedListPath(QueryOption... queryOptions) {
        // Arrays.asList wraps the array as a fixed-size list without copying it.
        this(Arrays.asList(queryOptions));
    }

    public RecentRecordedAiringsSectionedListPath() {
        // A fresh empty ArrayList stands for no options.
        this(new ArrayList<QueryOption>());
    }
}
