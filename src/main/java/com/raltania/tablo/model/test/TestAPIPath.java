/*
 * Builds a queryable API path for tests from a URI string. The path part is kept as given. The
 * query string is split into key/value pairs, and keys ending in "[]" are gathered into lists.
 * getResource turns the path into a GET request.
 */
package com.raltania.tablo.model.test;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.Pair;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.api.types.QueryableAPIPath;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class TestAPIPath extends QueryableAPIPath {

    private final String mPath;
    private final Map<String, Object> mParameters;

    public TestAPIPath(String path) {
        final URI uri = URI.create(path);

        final String uriPath = uri.getPath();
        final String query = uri.getQuery();
        // A missing query becomes an empty string, which splits into one empty piece that the
        // length check below drops.
        final String[] queryParts = (query == null ? "" : query).split("&");

        final List<Pair<String, String>> queryPieces = Lists.newArrayList();
        for (final String p : queryParts) {
            final String[] queryPiece = p.split("=");
            // Pieces without '=' or with an empty value are skipped, and only the first two parts
            // are used, so "a=b=c" keeps key a and value b.
            if (queryPiece.length < 2) continue;
            final String key = queryPiece[0];
            final String value = queryPiece[1];

            queryPieces.add(new Pair<>(key, value));
        }

        mPath = uriPath;
        mParameters = uncomponentize(queryPieces);
    }

    @Override
    public String getPath() { return mPath; }

    @Override
    public Map<String, Object> getQueryParameters() { return mParameters; }

    public APIRequest getResource() { return APIRequest.GET(getPath()); }

    // PRIVATE

    /** Collects "key[]" query pieces into lists under "key"; other pieces map directly. */
    private static Map<String, Object> uncomponentize(List<Pair<String, String>> queryPieces) {
        final Map<String, Object> parameters = Maps.newHashMap();
        final Map<String, List<String>> arrays = Maps.newHashMap();
        for (Pair<String, String> piece : queryPieces) {
            final String key = piece.getFirst();
            final String value = piece.getSecond();
            // For example, "ids[]=1&ids[]=2&x=3" yields {ids=[1, 2], x=3}, while a repeated plain
            // key keeps its last value.
            if (key.endsWith("[]")) {
                final String arrayKey = key.substring(0, key.length() - 2);
                if (arrays.containsKey(arrayKey)) {
                    arrays.get(arrayKey).add(value);
                    continue;
                }
                final List<String> values = Lists.newArrayList();
                values.add(value);
                arrays.put(arrayKey, values);
                continue;
            }
            parameters.put(key, value);
        }
        // Lists are added last, so a list under "ids" replaces a plain "ids" value from the same
        // query.
        parameters.putAll(arrays);
        return parameters;
    }

}
