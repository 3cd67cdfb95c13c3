/*
 * Small string helpers: joining collections, null-tolerant toString, stripping surrounding quotes,
 * validating and splitting slash-separated paths, repeating, truncating, capitalizing words and
 * simple English plurals. The path helpers share the compiled patterns, and getLastPathComponent
 * relies on getPathComponents to reject non-paths first.
 */
package com.raltania.common.utils;

import java.text.ParseException;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions handling strings.
 */
public final class StringUtil {

    /**
     * The group is greedy, so only the first and last characters are stripped even when quotes
     * appear inside, and the dot does not match line breaks.
     */
    private static final Pattern PATTERN_QUOTED = Pattern.compile("\"(.*)\"");

    private static final Pattern PATTERN_PATH = Pattern.compile("(/[A-Za-z0-9_]+)+");  /* matches "/a/b/c" */

    /**
     * Same as PATTERN_PATH, but the final segment must be all digits.
     */
    private static final Pattern PATTERN_OBJECT_PATH = Pattern.compile("(/[A-Za-z0-9_]+)+(/[0-9]+)"); /* Matches /a/b/c/10 */

    public static final String join(final String delimiter, final Collection<? extends Object> collection) {
        // A null or empty collection yields an empty string, and null elements appear as "null".
        if (collection == null || collection.size() < 1) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (final Object object : collection) {
            final String value = from(object);
            if (!first) {
                sb.append(delimiter);
            }
            sb.append(value);
            first = false;
        }
        return sb.toString();
    }

    public static final String from(final Object object) {
        if (object == null) {
            return "null";
        } else {
            return object.toString();
        }
    }

    public static final String unquote(final String string) {
        if (string == null) {
            return string;
        }
        final Matcher m = PATTERN_QUOTED.matcher(string);
        if (m.matches()) {
            return m.group(1);
        } else {
            return string;
        }
    }

    public static final String[] getPathComponents(final String path) throws ParseException {
        if (!StringUtil.isPath(path)) {
            throw new ParseException("Given string is not a path: " + path, 0);
        }
        // Splitting on a leading slash gives an empty first element, so "/a/b" becomes "", "a",
        // "b".
        return path.split("/");
    }

    public static final String getLastPathComponent(final String path) throws ParseException {
        final String[] components = StringUtil.getPathComponents(path);
        if (components == null || components.length < 1) {
            throw new ParseException("Path has no components: " + path, 0);
        }
        // For "/a/b/c" this returns "c".
        return components[components.length - 1];
    }

    public static final boolean isPath(final String string) {
        if (string == null) {
            return false;
        }
        final Matcher m = PATTERN_PATH.matcher(string);
        return m.matches();
    }

    public static final boolean isObjectPath(final String string) {
        if (string == null) {
            return false;
        }
        final Matcher m = PATTERN_OBJECT_PATH.matcher(string);
        return m.matches();
    }

    public static String repeat(final int length, final String string) {
        // Builds length NUL characters and replaces each with string, so repeat(3, "ab") is
        // "ababab". A negative length throws NegativeArraySizeException.
        return new String(new char[length]).replace("\0", string);
    }

    public static String prefix(final String s, final int len) {
        // Returns s unchanged when it is shorter than len, and otherwise its first len characters,
        // so prefix("hello", 3) is "hel".
        if (s.length() < len) {
            return s;
        }
        return s.substring(0, len);
    }

    /**
     * Matches a lowercase ASCII letter at a word boundary, which is the start of each word.
     */
    private static final Pattern PATTERN_SMALL_CASE_FIRST_LETTER = Pattern.compile("\\b([a-z])");

    public static String capitalize(final String string) {
        final StringBuffer sb = new StringBuffer();
        final Matcher m = PATTERN_SMALL_CASE_FIRST_LETTER.matcher(string);
        // appendReplacement copies the text between matches, so "hello world" becomes "Hello
        // World". Initials that are already capital or non-ASCII are left alone.
        while (m.find()) {
            final String match = m.group(0);
            if (match != null) {
                m.appendReplacement(sb, match.toUpperCase());
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String pluralize(final String noun) {
        return noun + "s";
    }

    public static String pluralizeForCount(final long count, final String noun) {
        // Only exactly 1 keeps the singular, while 0 and negative counts get "s", as in "0 items".
        if (count == 1) {
            return noun;
        }
        return pluralize(noun);
    }

}
