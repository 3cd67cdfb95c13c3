// Replacement of simple-stack 1.x History (not served by any registry): an immutable list of keys,
// written from the app's callers.
package com.zhuinden.simplestack;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class History<T> extends AbstractList<T> {
    private final List<T> mKeys;

    private History(List<T> keys) {
        mKeys = Collections.unmodifiableList(new ArrayList<>(keys));
    }

    @SafeVarargs
    public static <T> History<T> of(T... keys) {
        return new History<>(Arrays.asList(keys));
    }

    public static <T> History<T> from(List<? extends T> keys) {
        return new History<>(new ArrayList<T>(keys));
    }

    @Override
    public T get(int index) {
        return mKeys.get(index);
    }

    @Override
    public int size() {
        return mKeys.size();
    }
}
