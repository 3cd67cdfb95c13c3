/*
 * Builds the path that lists the airings of one guide manual program, e.g.
 * /guide/programs/42/airings for the program path /guide/programs/42. The three constructors all
 * lead to the list-taking one. That constructor hands the query options to ListPath first, then
 * checks the program kind and fills the template. The static block registers ScheduleQueryOption
 * as the only accepted option, on a config shared by every instance.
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
public final class GuideAiringsByManualProgramListPath extends ListPath {

    private static final String PATH_PATTERN = "/guide/programs/{programID}/airings";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();


    private final ObjectPath mProgramPath;
    private final String mPath;

    static {
        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
    }


    /**
     * The options reach super before the kind check, so a wrong kind is reported only after
     * ListPath has already received the options.
     */
    public GuideAiringsByManualProgramListPath(ObjectPath programPath, List<QueryOption> queryOptions) {
        super(queryOptions);

        // Verify the given program.
        if (programPath.getKind() != ObjectKind.GUIDE_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("Given object is not a program: " + programPath);
        }

        mProgramPath = programPath;

        String programID = StringUtil.from(programPath.getObjectID());
        // StringUtil.from turns the ID into text. Quoting the placeholder keeps its braces from
        // being read as regex syntax.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{programID}"), programID);
    }

    public GuideAiringsByManualProgramListPath(ObjectPath programPath, QueryOption... queryOptions) {
        this(programPath, Arrays.asList(queryOptions));
    }

    public GuideAiringsByManualProgramListPath(ObjectPath programPath) {
        // Starts from an empty list, so a path built this way carries no query options.
        this(programPath, new ArrayList<QueryOption>());
    }



    public ObjectPath getProgramPath() {
        return mProgramPath;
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
