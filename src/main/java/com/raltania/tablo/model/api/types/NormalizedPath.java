/*
 * Gives an API path a canonical string, so paths with the same query parameters compare equal
 * whatever the map order. Parameters become sorted key_value segments that are appended after the
 * path with "/". toString caches that text, and equals and hashCode both use it.
 * fromNormalizedString reverses the process, splitting a string back into path and parameter parts
 * by looking for '_' in each segment.
 */
package com.raltania.tablo.model.api.types;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.Pair;
import com.raltania.common.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class NormalizedPath {

    private static final String TAG = "NormalizedPath";

    /**
     * Lazily built by toString and reused after the first call.
     */
    private String mNormalized;

    private String mPathComponent;

    /**
     * Absent when there were no parameters; otherwise it holds the sorted segments joined with
     * "/".
     */
    private Optional<String> mParameterComponent;

    public NormalizedPath(final String pathComponent, final Map<String, Object> parameters) {
        mPathComponent = pathComponent;

        // Null and empty maps both give an absent component, so new NormalizedPath(p) equals new
        // NormalizedPath(p, emptyMap).
        if (parameters != null && parameters.size() > 0) {
            mParameterComponent = Optional.of(StringUtil.join("/", normalizeQueryParameters(parameters)));
        } else {
            mParameterComponent = Optional.absent();
        }
    }

    public NormalizedPath(final String pathComponent) {
        this(pathComponent, null);
    }

    public String getPathComponent() {
        return mPathComponent;
    }

    /**
     * Leaves both components unset; only fromNormalizedString uses this constructor, and it fills
     * them in right away.
     */
    private NormalizedPath() {

    }

    public Optional<String> getParameterComponent() {
        return mParameterComponent;
    }

    @Override
    public String toString() {
        if (mNormalized == null) {
            if (mParameterComponent.isPresent()) {
                mNormalized = mPathComponent + "/" + mParameterComponent.get();
            } else {
                mNormalized = mPathComponent;
            }
        }

        return mNormalized;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof NormalizedPath)) {
            return super.equals(object);
        }

        final NormalizedPath otherNormalizedPath = (NormalizedPath) object;
        // Two paths are equal exactly when their full strings match, so the path and parameter
        // parts are never compared separately.
        return toString().equals(otherNormalizedPath.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private static List<String> normalizeQueryParameters(final Map<String, Object> parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("Parameters is null.");
        }

        final List<Pair<String, String>> pathParameterPairs = Lists.newArrayList();

        for (final Map.Entry<String, Object> parameter : parameters.entrySet()) {
            // A null parameter value throws here, before any other check.
            final String value = parameter.getValue().toString();

            // A list value expands to one "key[]" pair per element, with both the bracketed key
            // and each element URL-encoded; a scalar value gets only its value encoded, not its
            // key.
            if (parameter.getValue() instanceof List) {
                final List arrays = (List) parameter.getValue();

                for (int i = 0; i < arrays.size(); i++) {
                    final Object arrayValue = arrays.get(i);

                    try {
                        final String key = URLEncoder.encode(parameter.getKey() + "[]", "utf-8");
                        final String keyPair = URLEncoder.encode(arrayValue.toString(), "utf-8");
                        pathParameterPairs.add(new Pair<>(key, keyPair));
                    } catch (final UnsupportedEncodingException e) {
                        Timber.w("normalizeQueryParameters(): Failed to normalize '" + arrayValue + "'");
                    }
                }
            } else {
                try {
                    final String valueKeyPair = URLEncoder.encode(value, "utf-8");
                    pathParameterPairs.add(new Pair<>(parameter.getKey(), valueKeyPair));
                } catch (final UnsupportedEncodingException e) {
                    Timber.w("normalizeQueryParameters(): Failed to normalize '" + value + "'");
                }
            }
        }

        final List<String> normalizedParameterKeyPairs = new ArrayList<>();

        for (final Pair<String, String> pathParameterPair : pathParameterPairs) {
            // Example: {b="x y", a=[1, 2]} gives "a%5B%5D_1", "a%5B%5D_2" and "b_x+y".
            normalizedParameterKeyPairs.add(pathParameterPair.getFirst() + "_" + pathParameterPair.getSecond());
        }

        // Sorting the finished strings makes the result independent of map iteration order; the
        // example above is already in sorted order.
        Collections.sort(normalizedParameterKeyPairs);

        return normalizedParameterKeyPairs;
    }

    public static NormalizedPath fromNormalizedString(final String normalizedPath) throws ParseException {
        if (normalizedPath == null) {
            throw new IllegalArgumentException("NormalizedPath is null");
        }

        // Only absolute paths parse; a relative one fails with error offset 0.
        if (!normalizedPath.startsWith("/")) {
            throw new ParseException("Normalized path is not absolute: '" + normalizedPath + "'", 0);
        }

        // A leading "/" makes the first element empty; empty elements are skipped below, so "//a"
        // yields the path "/a".
        final String[] paths = normalizedPath.split("/");

        final StringBuilder parameterStringBuilder = new StringBuilder();
        final StringBuilder pathBuilder = new StringBuilder();

        // Trace for "/recordings/airings/sort_asc": "recordings" and "airings" build the path
        // "/recordings/airings", and "sort_asc" goes to the parameter builder as "/sort_asc".
        for (int i = 0; i < paths.length; i++) {
            final String path = paths[i];

            StringBuilder workingBuilder;

            // Segments containing '_' are parameters, all others belong to the path

            if (!path.contains("_")) {
                workingBuilder = pathBuilder;
            } else {
                workingBuilder = parameterStringBuilder;
            }

            // A path segment may not follow a parameter segment

            if (workingBuilder == pathBuilder && parameterStringBuilder.length() > 0) {
                // The error offset is the segment index i, not a character position.
                throw new ParseException("Failed to parse normalized path: '" + normalizedPath + "'", i);
            }

            if (workingBuilder == parameterStringBuilder) {
                // A parameter segment needs at least one path segment before it
                if (pathBuilder.length() == 0) {
                    throw new ParseException("Failed to parse normalized path: '" + normalizedPath + "'", i);
                }
            }

            // Empty segments are skipped so no extra '/' ends up in the result
            if (!path.isEmpty()) {
                workingBuilder.append("/").append(path);
            }
        }

        // There should not be a leading '/' on the parameter builder -- if one exists, then remove it

        if (parameterStringBuilder.length() > 0) {
            parameterStringBuilder.deleteCharAt(0);
        }

        final NormalizedPath normalized = new NormalizedPath();
        normalized.mPathComponent = pathBuilder.toString();
        // The earlier trace gives the path "/recordings/airings" and the parameter "sort_asc", and
        // toString on the result rebuilds the original string.
        normalized.mParameterComponent = parameterStringBuilder.length() > 0 ? Optional.of(parameterStringBuilder.toString()) : Optional
                .<String>absent();

        return normalized;
    }

}
