/*
 * Builds the request path for listing the recorded events of one sport. The constructors converge
 * on the List-based one, which hands the options to ListPath and rejects any ObjectPath whose kind
 * is not RECORDED_SPORT. It then puts the sport's ID into the template and keeps the result for
 * getPath.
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

public class RecordedEventsBySportListPath extends ListPath {

    private static final String PATH_PATTERN = "/recordings/sports/{sportID}/events";
    private static final QueryOptionConfig OPTION_CONFIG = new QueryOptionConfig();

    private final ObjectPath mSportPath;
    private final String mPath;

    public RecordedEventsBySportListPath(ObjectPath sport, List<QueryOption> options) {
        // Java requires the superclass call to come first, so the options reach ListPath before
        // the kind check can throw. A null sport fails with a NullPointerException at getKind.
        super(options);
        if (sport.getKind() != ObjectKind.RECORDED_SPORT) {
            throw new IllegalArgumentException("Given object is not a sport: " + sport);
        }
        mSportPath = sport;
        String sportID = StringUtil.from(sport.getObjectID());
        mPath = PATH_PATTERN.replaceAll(Pattern.quote("{sportID}"), sportID);
    }

    public RecordedEventsBySportListPath(ObjectPath sport, QueryOption... options) {
        this(sport, Arrays.asList(options));
    }

    public RecordedEventsBySportListPath(ObjectPath sport) {
        this(sport, new ArrayList<QueryOption>());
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
