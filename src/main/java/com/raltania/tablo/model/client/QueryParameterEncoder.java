/*
 * Turns a parameter map into a URL query string, and any object into JSON text. encode hands each
 * top-level entry to componentize, which recurses through nested maps and lists to produce flat,
 * UTF-8 percent-encoded key/value pairs. encode then writes each pair as key=value and joins them
 * with ampersands.
 */
package com.raltania.tablo.model.client;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.raltania.common.Pair;
import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.exceptions.api.InvalidRequestException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public final class QueryParameterEncoder {

    /**
     * Convert a map into an HTTP query parameter string
     *
     * @param parameters Map of String keys to various objects
     * @return String
     * @throws InvalidRequestException
     */
    public static String encode(/*@Nullable*/ final Map<String, Object> parameters) throws InvalidRequestException {
        // Make sure we have some parameters to work with
        if (parameters == null || parameters.size() < 1) {
            // encodeQueryParameters catches this exception and returns absent, so an empty map
            // produces no query string at all rather than an empty one.
            throw new InvalidRequestException("Parameters is null or empty");
        }

        // Create a list of components
        final List<String> components = Lists.newArrayList();

        // Parse all of the parameters, building a key/value pair array as we go
        String key = "";
        // These are declared outside the loop so the catch block can name the entry that was being
        // encoded when the failure happened.
        Object value = null;
        try {
            final List<Pair<String, ?>> queryPairs = Lists.newArrayList();
            for (final Map.Entry<String, Object> param : parameters.entrySet()) {
                key = param.getKey();
                value = param.getValue();
                queryPairs.addAll(componentize(key, value));
            }

            // Build a list of "key=value" strings
            for (final Pair<String, ?> component : queryPairs) {
                // Both halves of the pair are already encoded by componentize, so only the "=" is
                // added here.
                final String strComponent = "" + component.getFirst() + "=" + component.getSecond();
                components.add(strComponent);
            }

            // Return the joined results
            return StringUtil.join("&", components);
        } catch (final UnsupportedEncodingException encodingException) {
            throw new InvalidRequestException("Failed to encode parameter: {'" + key + "': '" + value + "'}");
        }
    }

    public static List<Pair<String, ? extends Object>> componentize(/*@Nullable*/ final String key, /*@Nullable*/ final Object value)
            throws UnsupportedEncodingException {
        final List<Pair<String, ? extends Object>> results = Lists.newArrayList();
        // A list becomes one pair per element, all sharing the key with "[]" appended, so tags=[a,
        // b] gives tags%5B%5D=a and tags%5B%5D=b; an empty list adds nothing.
        if (value instanceof List) {
            final String cleanKey = URLEncoder.encode(StringUtil.from(key) + "[]", "utf-8");
            for (final Object child : (List<?>) value) {
                final String cleanValue = URLEncoder.encode(StringUtil.from(child), "utf-8");
                Pair<String, ? extends Object> component = new Pair<>(cleanKey, cleanValue);
                results.add(component);
            }
        } else if (value instanceof Map) {
            for (final Map.Entry<?, ?> entr : ((Map<?, ?>) value).entrySet()) {
                // Child keys must be Strings; any other key type throws ClassCastException, which
                // encode does not catch.
                final String childKey = (String) entr.getKey();
                final Object childValue = entr.getValue();
                // The bracketed key is passed on raw and is only encoded at a leaf, so {a: {b: "x
                // y"}} ends up as a%5Bb%5D=x%20y.
                final List<Pair<String, ? extends Object>> childComponents = componentize(key + "[" + childKey + "]", childValue);
                results.addAll(childComponents);
            }
        } else {
            final String cleanKey = URLEncoder.encode(StringUtil.from(key),
                    "utf-8").replaceAll("\\+", "%20");
            final String cleanValue = URLEncoder.encode(StringUtil.from(value),
                    "utf-8").replaceAll("\\+", "%20");
            final Pair<String, ? extends Object> component = new Pair<>(cleanKey, cleanValue);
            results.add(component);
        }
        return results;
    }

    public static String encodeJsonBody(/*@Nullable*/ final Object object) {
        // Unlike RestURLRequestComponents.encodeJsonBody, a null object gives an empty string
        // rather than an absent value.
        if (object == null) {
            return "";
        }
        final Gson gson = APIParser.createGson();
        return gson.toJson(object);
    }
}
