package com.raltania.changesets.match;

/**
 * A matchable defines a relative, transitive comparison method based on identity. The goal of a matchable is to
 * compare two matchable objects to: 1. Are they the same entity 2. For equivalent entities, are the underlying values
 * equivalent
 */
public interface Matchable<T> {

    /**
     * Match this object against specified object.
     */
    MatchResult match(T another);

}
