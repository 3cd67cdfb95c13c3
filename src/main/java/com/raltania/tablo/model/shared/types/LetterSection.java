/*
 * Checks that a string API section key is a single-character section index, then wraps it. Keys
 * that are empty, longer than one character, or outside lowercase a to z and '#' are rejected with
 * InvalidResponseException.
 */
package com.raltania.tablo.model.shared.types;

import com.raltania.tablo.model.api.data.sectioned.StringAPISectionKey;
import com.raltania.tablo.model.exceptions.api.InvalidResponseException;

import io.reactivex.rxjava3.functions.Function;

import java.util.regex.Pattern;

public class LetterSection {

    /**
     * Method reference to fromKey, typed as an RxJava Function for use with operators like map.
     */
    public static final Function<StringAPISectionKey, LetterSection> fromKey = LetterSection::fromKey;

    // PRIVATE

    private static final Pattern VALID_KEY_PATTERN = Pattern.compile("[a-z#]+");

    public String getValue() { return mValue; }

    @Override
    public String toString() { return "LetterSection('" + mValue + "')"; }

    private final String mValue;

    private LetterSection(String value) { mValue = value; }

    public static LetterSection fromKey(StringAPISectionKey key) {
        final String value = key.getValue();
        if (value.length() < 1) throw new InvalidResponseException("Section key is empty.");
        // Empty and multi-character keys are checked before the pattern, so each gets its own
        // message; for example "ab" is rejected here.
        if (value.length() > 1) {
            throw new InvalidResponseException(new StringBuilder()
                .append("Section key '")
                .append(key)
                .append("' has too many characters to be a section index.")
                .toString()
            );
        }
        // After the length checks, the pattern only has one character to test: "a" or "#" pass,
        // while "A" or "1" throw.
        if (!VALID_KEY_PATTERN.matcher(value).matches()) {
            throw new InvalidResponseException("Section key '" + key + "' is not a valid LetterSection.");
        }

        return new LetterSection(value);
    }

}
