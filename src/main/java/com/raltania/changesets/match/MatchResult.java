/*
 * Classifies how two values relate. match checks reference identity and only then compares values
 * with equals. noIdentityCompare skips the identity check, and and downgrades an equal-value
 * result.
 */
package com.raltania.changesets.match;

/**
 * Result enumeration for describing the result of comparing two objects.
 */
public enum MatchResult {
    SAME_IDENTITY_EQUAL_VALUE,
    SAME_IDENTITY_INEQUAL_VALUE,
    DIFFERENT_IDENTITY;

    public static <T> MatchResult match(T a, T b) {
        return (a == b ? sameIdentityCompare(a, b) : DIFFERENT_IDENTITY);
    }

    public static <T> MatchResult sameIdentityCompare(T a, T b) {
        return (a.equals(b) ? SAME_IDENTITY_EQUAL_VALUE : SAME_IDENTITY_INEQUAL_VALUE);
    }

    public static <T> MatchResult noIdentityCompare(T a, T b) {
        return (a.equals(b) ? SAME_IDENTITY_EQUAL_VALUE : DIFFERENT_IDENTITY);
    }

    /**
     * A false needsMatch turns SAME_IDENTITY_EQUAL_VALUE into SAME_IDENTITY_INEQUAL_VALUE; other
     * results pass through unchanged.
     */
    public static MatchResult and(MatchResult priorResult, boolean needsMatch) {
        if (priorResult == SAME_IDENTITY_EQUAL_VALUE) {
            return needsMatch ? SAME_IDENTITY_EQUAL_VALUE : SAME_IDENTITY_INEQUAL_VALUE;
        }

        return priorResult;
    }
}
