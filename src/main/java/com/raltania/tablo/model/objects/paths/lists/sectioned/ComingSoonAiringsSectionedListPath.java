/*
 * Describes the upcoming-guide listing endpoint as a sectioned list path with a fixed path string.
 * Every constructor funnels into the List constructor, so the base class always receives its
 * options as a List.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ComingSoonAiringsSectionedListPath extends SectionedListPath{
    @Override
    public String getPath() {
        return PATH_PATTERN;
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    private static final String PATH_PATTERN = "/views/guide/upcoming";

    /**
     * No option class is ever added, so this accepted-option set stays empty.
     */
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    public ComingSoonAiringsSectionedListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    public ComingSoonAiringsSectionedListPath(QueryOption... queryOptions) {
        this(Arrays.asList(queryOptions));
    }

    public ComingSoonAiringsSectionedListPath() {
        this(new ArrayList<QueryOption>());
    }
}
