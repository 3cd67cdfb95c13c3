/*
 * Renders byte counts as text using decimal (power of 1000) units.
 */
package com.raltania.common;

import java.util.Locale;

public class Formatters {

    public static String formattedBytes(long bytes) {
        if (bytes < 1000) {
            return bytes + " B";
        }

        // exp is the power of 1000 at or below bytes: 2,400,000 gives exp 2, prefix 'M', and text
        // "2 MB".
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String pre = ("kMGTPE").charAt(exp - 1) + "B";
        return String.format(Locale.getDefault(), "%.0f %s", bytes / Math.pow(1000, exp), pre);
    }

    public static String formattedMegabytes(long megabytes) {
        return formattedBytes(megabytes * (int) Math.pow(10, 6));
    }
}
