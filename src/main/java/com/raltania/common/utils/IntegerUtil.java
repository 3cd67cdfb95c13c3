/*
 * Compares two ints and returns -1, 0 or 1 for less, equal or greater, without subtracting.
 */
package com.raltania.common.utils;

/**
 * Utility functions handling integers.
 */
public final class IntegerUtil {

    public static int compare(final int i1, final int i2) {
        if (i1 < i2) {
            return -1;
        } else if (i1 == i2) {
            return 0;
        }
        return 1;
    }

}
