package com.raltania.common.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility for handling location data.
 */
public class LocationUtil {

    private static final String TAG = "LocationUtil";

    /**
     * The maximum length of any postal code we might expect.
     */
    public static final int MAX_POSTAL_CODE_LENGTH = 10;

    /**
     * The patterns used against postal codes.
     */
    private static final Pattern CANADIAN_POSTAL_PATTERN = Pattern.compile("[A-Z]\\d[A-Z]\\s*\\d[A-Z]\\d");
    /**
     * Exactly five digits; ZIP+4 such as 12345-6789 does not match.
     */
    private static final Pattern US_ZIP_PATTERN = Pattern.compile("\\d{5}");

    /**
     * The list of available locales.
     */
    private static final Locale[] LOCALES = {Locale.CANADA, Locale.US};

    /**
     * Check to ensure the given postal code is valid.
     *
     * @param postalCode The postal code, or <code>null</code> if the postal code is empty.
     * @return <code>true</code> if the given postal code is valid.
     */
    public static boolean postalCodeIsValid(final String postalCode) {
        if (postalCode == null) {
            return false;
        }

        // Input is upper-cased before matching, so "k1a 0b1" passes. Whitespace is allowed between
        // the halves of a Canadian code but not before or after it.
        return matches(CANADIAN_POSTAL_PATTERN, postalCode) || matches(US_ZIP_PATTERN, postalCode);
    }

    /**
     * Get the locale which should be used to parse the given postal code.
     *
     * @param postalCode The postal code to parse, in an unknown format.
     * @return The locale which should be used to parse the given postal code.
     */
    public static Locale localeForPostalCode(final String postalCode) {
        // Unlike postalCodeIsValid, null is not checked here and throws inside matches. The two
        // patterns never both match, so their order does not change the result.
        if (matches(CANADIAN_POSTAL_PATTERN, postalCode)) {
            return Locale.CANADA;
        } else if (matches(US_ZIP_PATTERN, postalCode)) {
            return Locale.US;
        }

        return null;
    }

    /**
     * Check to ensure the given postal code matches the given country code.
     *
     * @param postalCode The postal code to check.
     * @param countryCode The expected country code.
     * @return <code>true</code> if the given parameters are valid.
     */
    public static boolean postalCodeMatchesCountryCode(final String postalCode, final String countryCode) {
        if (!postalCodeIsValid(postalCode)) {
            return false;
        }

        if (countryCode == null) {
            return false;
        }

        final Locale locale = localeForPostalCode(postalCode);
        // Compares against Locale.getCountry(), so countryCode must be the upper-case code "CA" or
        // "US"; "ca" returns false.
        return locale != null && countryCode.equals(locale.getCountry());
    }

    /**
     * Check to see if the given country code is available.
     *
     * @param countryCode The country code to check.
     * @return <code>true</code> if the given country code is available.
     */
    public static boolean countryCodeIsAvailable(final String countryCode) {
        if (countryCode == null) {
            return false;
        }

        // Only Canada and the US count as available.
        for (final Locale locale : LOCALES) {
            if (locale.getCountry().equals(countryCode)) {
                return true;
            }
        }

        return false;
    }

    private static boolean matches(final Pattern pattern, final String string) {
        // Upper-casing uses the default locale's case rules.
        return pattern.matcher(string.toUpperCase()).matches();
    }

}
