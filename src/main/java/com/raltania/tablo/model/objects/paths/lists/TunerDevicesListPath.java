/*
 * Provides the constant request path /tuner_devices for listing tuner devices, with a shared
 * query-option config that has no options added here.
 */
package com.raltania.tablo.model.objects.paths.lists;

public class TunerDevicesListPath extends ListPath {

    private static final String PATH = "/tuner_devices";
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
