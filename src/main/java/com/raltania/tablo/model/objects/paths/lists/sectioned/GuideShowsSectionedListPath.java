/*
 * Describes the guide shows endpoint and defines a show-specific option that adds a program query
 * parameter. The shared accepted-option set includes that nested option alongside the schedule,
 * qualifier, genre and channel options.
 */
package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QualifierQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideShowsSectionedListPath extends SectionedListPath {
    private static final String PATH = "/views/guide/shows";

    @Override
    public String getPath() {
        return PATH;
    }

    private static final QueryOptionConfig OPTION_CONFIG;

    static {
        OPTION_CONFIG = new QueryOptionConfig();

        OPTION_CONFIG.addAcceptedOption(QualifierQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ScheduleQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(GenreQueryOption.class);
        OPTION_CONFIG.addAcceptedOption(ChannelQueryOption.class);
        // Naming the nested class by its class literal does not initialise it, so its constants
        // are not created at this point.
        OPTION_CONFIG.addAcceptedOption(ManualProgramStateQueryOption.class);

    }

    public GuideShowsSectionedListPath(List<QueryOption> queryOptions) {
        super(queryOptions);
    }

    public GuideShowsSectionedListPath(QueryOption... queryOptions) {
        super(queryOptions);
    }

    public GuideShowsSectionedListPath() {
        super();
    }

    @Override
    protected QueryOptionConfig getQueryOptionConfig() {
        return OPTION_CONFIG;
    }

    /**
     * Each instance wraps one State; three shared constants cover every State value, though the
     * public constructor also allows new instances.
     */
    public static final class ManualProgramStateQueryOption implements QueryOption {
        public enum State {
            ALL("all"),
            SCHEDULED("scheduled"),
            NONE("none");

            /**
             * Lowercase text sent as the query value; for example SCHEDULED carries scheduled.
             */
            private final String param;

            private State(String param) {
                this.param = param;
            }
        }

        public static final ManualProgramStateQueryOption ALL       = new ManualProgramStateQueryOption(State.ALL);
        public static final ManualProgramStateQueryOption SCHEDULED = new ManualProgramStateQueryOption(State.SCHEDULED);
        public static final ManualProgramStateQueryOption NONE      = new ManualProgramStateQueryOption(State.NONE);


        private final State mState;

        /**
         * A null state is accepted here but makes query() throw a NullPointerException when it
         * reads the parameter.
         */
        public ManualProgramStateQueryOption(State state) {
            mState = state;
        }

        @Override
        public Map<String, Object> query() {
            // A new map is built on every call, so a caller may change the result without
            // affecting later queries; SCHEDULED yields the single entry program=scheduled.
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("program", mState.param);

            return params;
        }
    }
}
