/*
 * Builds the path listing recorded airings of one manual program by putting the program's ID into
 * a template. ListPath validates the options first, then the constructor checks the object kind
 * and stores the parent path and the finished path for the getters.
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

public class RecordedAiringsByManualProgramListPath extends ListPath {
    private static final String PATH_PATTERN = "/recordings/programs/{programID}/airings";

    /**
     * Empty, so the only option list that validates is an empty one; any QueryOption makes
     * construction throw IllegalArgumentException.
     */
    private static final QueryOptionConfig OPTION_CONFIG =
            new QueryOptionConfig();

    private final ObjectPath mProgramPath;
    private final String mPath;

    public RecordedAiringsByManualProgramListPath(
            ObjectPath programPath, List<QueryOption> queryOptions) {
        super(queryOptions);
        // Only RECORDED_MANUAL_PROGRAM objects pass; the option check in super has already run by
        // then.
        if (programPath.getKind() != ObjectKind.RECORDED_MANUAL_PROGRAM) {
            throw new IllegalArgumentException("Given object is not a program: "
                    + programPath);
        }

        mProgramPath = programPath;
        String programID = StringUtil.from(programPath.getObjectID());
        // With a program ID of 42 the result is /recordings/programs/42/airings; quoting keeps the
        // braces from being read as regex.
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{programID}"), programID);
    }
    public RecordedAiringsByManualProgramListPath(
            ObjectPath programPath, QueryOption... queryOptions) {
        this(programPath, Arrays.asList(queryOptions));
    }
    public RecordedAiringsByManualProgramListPath(ObjectPath programPath) {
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
