/*
 * Gives the fixed request path /settings/recording_qualities for a recording qualities list, and
 * no accepted query options are registered in its config.
 */
package com.raltania.tablo.model.objects.paths.lists;

public class RecordingQualitiesListPathOld extends ListPath {

    private static final String PATH = "/settings/recording_qualities";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    @Override
    public String getPath() {
        return PATH;
    }
}
