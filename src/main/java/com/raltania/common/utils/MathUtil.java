package com.raltania.common.utils;

final public class MathUtil {

    /**
     * If min > max the result is min, because Math.max is applied last. Example: (0, 10, 15) gives
     * 10.
     */
    public static int valueWithBounds(final int min, final int max, final int value) {
        return Math.max(Math.min(max, value), min);
    }

    public static long valueWithBounds(final long min, final long max, final long value) {
        return Math.max(Math.min(max, value), min);
    }

    public static float valueWithBounds(final float min, final float max, final float value) {
        return Math.max(Math.min(max, value), min);
    }

    /**
     * t is not clamped, so values outside 0..1 extrapolate. Example: lerp(10, 20, 0.25f) =
     * round(12.5) = 13.
     */
    public static int lerp(final int x0, final int x1, final float t) {
        return Math.round((float) x0 + t * (x1 - (float) x0));
    }

    public static long lerp(final long x0, final long x1, final float t) {
        // Works in double before rounding, keeping precision for large longs; t still arrives as a
        // float.
        return Math.round((double) x0 + t * (x1 - (double) x0));
    }

    public static double lerp(final double x0, final double x1, final double t) {
        return x0 + t * (x1 - x0);
    }

    public static float lerp(final float x0, final float x1, final float t) {
        return x0 + t * (x1 - x0);
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean inRange(final int value, final int min, final int max) {
        return (min <= value) && (value <= max);
    }

    public static int multiply(final int a, final float b) {
        // Truncates toward zero: multiply(7, 0.5f) gives 3. Results beyond the int range saturate.
        return (int) ((float) a * b);
    }

    /**
     * Safely divides <i>a</i> by <i>b</i>. If <i>b</i> is zero, the division
     * will be considered "undefined".
     *
     * @param a The dividend.
     * @param b The divisor.
     * @return The result of the division. Will be zero if <i>b</i> == 0.0f.
     */
    public static float safeDivide(final float a, final float b) {
        return safeDivide(a, b, 0.0f);
    }

    /**
     * Safely divides <i>a</i> by <i>b</i>. If <i>b</i> is zero, the division
     * will be considered "undefined".
     *
     * @param a The dividend.
     * @param b The divisor.
     * @param d The default value if the divisor is zero.
     * @return The result of the division. Will be <i>d</i> if <i>b</i> == 0.0f.
     */
    public static float safeDivide(final float a, final float b, final float d) {
        // Only an exact zero divisor yields d; a tiny non-zero b can still give infinity.
        return ((b != 0.0f) ? (a / b) : d);
    }
}
