/*
 * Describes the fixed /guide/genres list path, which takes no parent object and accepts a single
 * KindQueryOption; ListPath validates the options and builds its query parameters from them.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.tablo.model.objects.paths.queryoptions.KindQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GuideGenresListPath extends ListPath {

    private static final String PATH_PATTERN = "/guide/genres";

    private static final QueryOptionConfig OPTION_CONFIG =
            new QueryOptionConfig();
    static {
        // Registered with a limit of one, so passing two KindQueryOption instances makes the
        // ListPath constructor throw IllegalArgumentException.
        OPTION_CONFIG.addAcceptedOption(KindQueryOption.class);
    }

    private final String mPath;

    public GuideGenresListPath(List<QueryOption> queryOptions) {
        super(queryOptions);

        mPath = PATH_PATTERN;
    }
    public GuideGenresListPath(QueryOption... queryOptions) {
        this(Arrays.asList(queryOptions));
    }
    public GuideGenresListPath() {
        this(new ArrayList<QueryOption>());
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
