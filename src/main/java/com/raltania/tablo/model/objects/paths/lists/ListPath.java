/*
 * Serves as the base for list resource paths. Each subclass supplies its resource path and a
 * QueryOptionConfig, and this class validates the caller's query options against that config and
 * merges them into one parameter map. Validation happens in the constructor, so a constructed
 * instance always holds options that fit its config. Equality, toString and getQueryParameters all
 * combine the subclass's path with the map stored here.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.common.collections.ListUtil;
import com.raltania.common.collections.MapUtil;
import com.raltania.tablo.model.api.types.CollectionPath;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a path to a list resource
 *
 * @see CollectionPath
 *
 */
public abstract class ListPath extends CollectionPath {

    /**
     * Records how many instances of each option class a list path accepts; an option class that is
     * not registered is rejected outright.
     */
    public static final class QueryOptionConfig {

        private final Map<Class<? extends QueryOption>, Integer>
            mAcceptedOptions;

        public QueryOptionConfig() {
            mAcceptedOptions = new HashMap<>();
        }

        public void addAcceptedOption(Class<? extends QueryOption> optionClass) {
            // Defaults to one allowed instance; a later call for the same class replaces the
            // earlier limit.
            addAcceptedOption(optionClass, 1);
        }
        public void addAcceptedOption(Class<? extends QueryOption> optionClass,
                                      int maxInstances) {
            mAcceptedOptions.put(optionClass, maxInstances);
        }

        /**
         * Counts options by exact runtime class, then checks each count against its limit, so a
         * subclass of an accepted option class is rejected unless it is registered itself. An
         * empty list is always valid; two ScheduleQueryOption instances against a limit of 1 give
         * a count of 2, which exceeds 1 and returns false.
         */
        public boolean validate(List<QueryOption> options) {
            Map<Class<? extends QueryOption>, Integer> foundOptions =
                    new HashMap<>();

            for (QueryOption option : options) {
                Class<? extends QueryOption> optionClass = option.getClass();

                int count = 0;
                if (foundOptions.containsKey(optionClass)) {
                    count = foundOptions.get(optionClass);
                }
                foundOptions.put(optionClass, count + 1);
            }

            for (Map.Entry<Class<? extends QueryOption>, Integer> foundOption :
                    foundOptions.entrySet()) {
                Class<? extends QueryOption> optionClass = foundOption.getKey();
                int count = foundOption.getValue();

                if (!mAcceptedOptions.containsKey(optionClass)) {
                    return false;
                }
                if (mAcceptedOptions.get(optionClass) < count) {
                    return false;
                }
            }
            return true;
        }

    };

    private final Map<String, Object> mParameters;

    protected ListPath(List<QueryOption> queryOptions) {
        // Calls the subclass's getQueryOptionConfig before the subclass constructor body runs, so
        // the config must not depend on instance fields; the shown subclasses use static ones.
        if (!getQueryOptionConfig().validate(queryOptions)) {
            throw new IllegalArgumentException(
                    "Unsupported query option list: "
                            + ListUtil.toString(queryOptions));
        }
        mParameters = queryParametersFrom(queryOptions);
    }
    protected ListPath(QueryOption... queryOptions) {
        this(Arrays.asList(queryOptions));
    }
    protected ListPath() {
        this(new ArrayList<QueryOption>());
    }

    protected abstract QueryOptionConfig getQueryOptionConfig();

    @Override
    public Map<String, Object> getQueryParameters() {
        // Wrapped as an unmodifiable view so callers cannot change the stored parameters.
        return Collections.unmodifiableMap(mParameters);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ListPath)) {
            return false;
        }

        ListPath li = (ListPath)other;
        if (!getClass().equals(li.getClass())) {
            return false;
        }

        // The resource path and the parameters are compared, so two paths of the same class built
        // from different parent objects do not compare equal.
        return Objects.equals(getPath(), li.getPath())
                && mParameters.equals(li.mParameters);
    }

    @Override
    public String toString() {
        return "ListPath(" + getPath() + ", "
                + MapUtil.toString(getQueryParameters()) + ")";
    }

    /*
     * Helpers
     */
    protected static Map<String, Object> queryParametersFrom(
            QueryOption... queryOptions) {
        return queryParametersFrom(Arrays.asList(queryOptions));
    }
    /**
     * Options are merged in list order, so when two options produce the same key the later one's
     * value wins.
     */
    protected static Map<String, Object> queryParametersFrom(
            List<QueryOption> queryOptions) {
        Map<String, Object> parameters = new HashMap<>();
        for (QueryOption queryOption : queryOptions) {
            parameters.putAll(queryOption.query());
        }

        return parameters;
    }

}
