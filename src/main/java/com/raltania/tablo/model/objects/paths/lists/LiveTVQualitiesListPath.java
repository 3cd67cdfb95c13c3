/*
 * Describes the fixed live TV quality settings path; with no declared constructor, it uses
 * ListPath's no-argument one, whose empty option list its empty config accepts.
 */
package com.raltania.tablo.model.objects.paths.lists;

public class LiveTVQualitiesListPath extends ListPath {
    private static final String PATH = "/settings/recording_qualities/live";

    private static final QueryOptionConfig OPTION_CONFIG =
            new QueryOptionConfig();

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }
    @Override
    public String getPath() {
        return PATH;
    }
}
