/*
 * Maps each upstream item to the result of a caller-supplied function given the item before it and
 * the item itself. The previous value is an instance field, so every stream this instance is
 * applied to shares it.
 */
package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.BiFunction;

public final class combinePrevious<T, R> implements ObservableTransformer<T, R> {
    private final BiFunction<T, T, R> mCombineFunc;
    private T mPreviousValue;

    public combinePrevious(T initialValue, BiFunction<T, T, R> combineFunc) {
        mPreviousValue = initialValue;
        mCombineFunc = combineFunc;
    }

    /**
     * The field keeps its default, so the first call gets null as the previous value.
     */
    public combinePrevious(BiFunction<T, T, R> combineFunc) {
        mCombineFunc = combineFunc;
    }

    @Override
    public ObservableSource<R> apply(Observable<T> upstream) {
        return upstream.map(newValue -> {
            // Example: with initial value 0 and items 1 then 2, the function receives (0, 1) and
            // then (1, 2).
            R out = mCombineFunc.apply(mPreviousValue, newValue);
            mPreviousValue = newValue;
            return out;
        });
    }
}
