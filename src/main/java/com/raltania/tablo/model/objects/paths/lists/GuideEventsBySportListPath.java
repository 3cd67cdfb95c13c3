/*
 * Builds the request path for the guide events of one sport by filling the sport's ID into a fixed
 * template, and accepts at most one ScheduleQueryOption. The three constructors all lead into the
 * list-taking one. There, ListPath validates the options and turns them into query parameters
 * before this class checks that the object is a guide sport.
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

public final class GuideEventsBySportListPath extends ListPath {

    private static final String PATH_PATTERN = "/guide/sports/{sportID}/events";

    /**
     * Static, so it already exists when the ListPath constructor calls getQueryOptionConfig, which
     * happens before this object's own fields are assigned.
     */
    private static final QueryOptionConfig OPTION_CONFIG =
            new QueryOptionConfig();
    static {
        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
    }

    private final ObjectPath mSportPath;
    private final String mPath;

    public GuideEventsBySportListPath(ObjectPath sportPath,
                                      List<QueryOption> queryOptions) {
        super(queryOptions);
        // Runs after super has accepted the options, so a bad option list is reported before a
        // wrong object kind.
        if (sportPath.getKind() != ObjectKind.GUIDE_SPORT) {
            throw new IllegalArgumentException("Given object is not a sport: "
                    + sportPath);
        }

        mSportPath = sportPath;
        String sportID = StringUtil.from(sportPath.getObjectID());
        // The placeholder is quoted because braces are regex syntax; with a sport ID of 12 the
        // path becomes /guide/sports/12/events.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{sportID}"), sportID);
    }
    public GuideEventsBySportListPath(ObjectPath sportPath,
                                      QueryOption... queryOptions) {
        this(sportPath, Arrays.asList(queryOptions));
    }
    public GuideEventsBySportListPath(ObjectPath sportPath) {
        this(sportPath, new ArrayList<QueryOption>());
    }

    public ObjectPath getSportPath() {
        return mSportPath;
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
