/*
 * Computes the straight-line distance between two points; swapping the arguments gives the same
 * value.
 */
package com.raltania.tablo.ui.util;

import android.graphics.Point;

public final class PointUtil {
    public static double offsetFrom(Point origin, Point dest) {
        double x = dest.x - origin.x;
        double y = dest.y - origin.y;
        // Example: from (0,0) to (3,4) gives sqrt(9 + 16) = 5.
        return Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
    }

    public static double distanceBetween(Point pt1, Point pt2) {
        return Math.abs(offsetFrom(pt1, pt2));
    }
}
