package com.raltania.common;

import com.raltania.common.utils.HashUtil;

/**
 * A generic pair container.
 *
 * @param <F> First object type in pair.
 * @param <S> Second object type in pair.
 */
public class Pair<F, S> {
    private final F mFirst;
    private final S mSecond;

    public Pair(F first, S second) {
        this.mFirst = first;
        this.mSecond = second;
    }

    public F getFirst() {
        return mFirst;
    }

    public S getSecond() {
        return mSecond;
    }

    @Override
    public int hashCode() {
        // A null first or second element throws NullPointerException in hashCode and equals.
        return HashUtil.combine(mFirst.hashCode(), mSecond.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        else {
            Pair that = (Pair) obj;
            return this.mFirst.equals(that.getFirst()) && this.mSecond.equals(that.getSecond());
        }
    }
}
